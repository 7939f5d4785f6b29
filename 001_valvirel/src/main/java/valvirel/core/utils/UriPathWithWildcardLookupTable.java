/*
 * Keeps an insertion-ordered list of path patterns, each with a non-null value, and returns the
 * value of the first pattern that matches a path. add builds a UriPathWithWildcard and refuses a
 * second entry with the same path and location, so the earlier value is kept. match and get both
 * scan the whole list, so lookup time grows with the entry count.
 */
package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

public class UriPathWithWildcardLookupTable<T> {
	public final static Object IS_EXCLUDED = new Object();

	private final ArrayList<Entry<T>> entries = new ArrayList<>();
	
	/**
	 * Entries are tried in the order they were added, so when several patterns match, the earliest
	 * wins. A null result means no match, which includes an empty table and a null or empty path.
	 */
	public T match(final String path) {
		for (Entry<T> entry : entries) {
			if (entry.match(path)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	public boolean add(String uriPath, 
					   UriWildcardLocation wildcardLocation,
					   T value) {
		UriPathWithWildcard uriWithWildcard = new UriPathWithWildcard(uriPath, wildcardLocation);
		return add(uriWithWildcard, value);
	}

	private boolean add(UriPathWithWildcard uriWithWildcard, T value) {
		// A duplicate path and location returns false and leaves the existing value in place
		// rather than replacing it.
		if (this.containsEntry(uriWithWildcard)) {
			return false;
		}
		return entries.add(new Entry<>(uriWithWildcard, value));
	}
	
	private boolean containsEntry(UriPathWithWildcard uriWithWildcard) {
		// The private lookup returns the Entry rather than its value, so presence does not depend
		// on what value is stored.
		return get(uriWithWildcard) != null;
	}

	/** The value added for exactly this path and wildcard location, unlike {@link #match}, which also finds a broader path's. */
	public T get(String uriPath, UriWildcardLocation wildcardLocation) {
		final Entry<T> entry = get(new UriPathWithWildcard(uriPath, wildcardLocation));
		return entry == null ? null : entry.getValue();
	}

	private Entry<T> get(UriPathWithWildcard uriWithWildcard) {
		for (Entry<T> entry : entries) {
			if (entry.uriWithWildcard.equals(uriWithWildcard)) return entry;
		}
		return null;
	}
	
	public List<T> getAllValues() {
		// Returns a new list in insertion order; changing it does not alter the table.
		ArrayList<T> values = new ArrayList<>(entries.size());
		for (Entry<T> entry : entries) {
			values.add(entry.getValue());
		}
		return values;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	public void clear() {
		entries.clear();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof UriPathWithWildcardLookupTable)) return false;
		UriPathWithWildcardLookupTable<?> other = (UriPathWithWildcardLookupTable<?>) obj;
		return ObjectsUtils.equalInAnyOrder(entries, other.entries);
	}
	
	@Override
	public int hashCode() {
		return ObjectsUtils.hashInAnyOrder(entries);
	}

	private static class Entry<T> {
		private final UriPathWithWildcard uriWithWildcard;
		private final T value;
		private final int hashCode;

		Entry(UriPathWithWildcard uriWithWildcard, T value) {
			if (uriWithWildcard == null) throw new NullPointerException("UriPathWithWildcard should never be null");
			// A null value is rejected here, so callers of the public get can treat null as
			// absent.
			if (value == null) throw new NullPointerException("value should never be null");
			this.uriWithWildcard = uriWithWildcard;
			this.value = value;
			this.hashCode = ObjectsUtils.hash(uriWithWildcard, value);
		}

		public boolean match(String path) {
			return uriWithWildcard.match(path);
		}

		public T getValue() {
			return value;
		}
		
		@Override
		public int hashCode() {
			return hashCode;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (! (obj instanceof Entry)) return false;
			@SuppressWarnings("unchecked") Entry<T> o = (Entry<T>) obj;
			return uriWithWildcard.equals(o.uriWithWildcard) &&
			       value.equals(o.value);
		}
	}
}
