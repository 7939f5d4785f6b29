package renlera.java;

import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;

/**
 * Cache of field and method descriptors, kept per current CodeImpl and
 * discarded whenever the trampoline time stamp advances.
 */
final class CachedMembers<T> {
	private ConcurrentHashMap<CodeImpl, ConcurrentHashMap<Object, Descriptor<T>>> cachedMembers;

	private volatile long lastTime = Long.MIN_VALUE;

	private ConcurrentHashMap<Object, Descriptor<T>> currentMap(boolean createMapIfNecessary) {
		final CodeImpl jvmCodeImpl = CodeBlockTrampoline.currentCodeImpl();
		// Without a current CodeImpl nothing is cached: lookups return null and saves are dropped.
		if (jvmCodeImpl == null)
			return null;

		final long currentTimeStamp = CodeBlockTrampoline.getCurrentTimeStamp();
		// A newer stamp replaces the whole outer map, dropping cached members of every CodeImpl,
		// not only the current one.
		if (lastTime < currentTimeStamp) {
			// in this case I am going to actively discharge all the cached
			// members
			cachedMembers = new ConcurrentHashMap<>();
			lastTime = currentTimeStamp;
		}

		ConcurrentHashMap<Object, Descriptor<T>> localMap = cachedMembers.get(jvmCodeImpl);
		if (localMap != null)
			return localMap;

		if (createMapIfNecessary) {
			localMap = new ConcurrentHashMap<>();
			cachedMembers.put(jvmCodeImpl, localMap);
		}
		return localMap;
	}

	/** looks up a member cached under its slash name */
	T findMember(String slashName) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(false);
		if (map != null) {
			Descriptor<T> current = map.get(slashName);
			if (current != null && current.symbol.equals(slashName))
				return current.member;
		}
		return null;
	}

	void saveMember(String slashName, T member) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(true);
		if (map != null)
			map.put(slashName, new Descriptor<>(slashName, member));
	}

	/** looks up a member in the chain of descriptors kept for the owner class */
	T findMember(Class<?> ownerClass, String symbol) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(false);
		if (map != null) {
			Descriptor<T> current = map.get(ownerClass);
			while (current != null) {
				if (current.symbol.equals(symbol))
					return current.member;
				current = current.next;
			}
		}
		return null;
	}

	void saveMember(Class<?> ownerClass, String symbol, T member) {
		final ConcurrentHashMap<Object, Descriptor<T>> map = currentMap(true);
		if (map != null) {
			// Locking the inner map keeps two saves for one class from both creating the head or
			// both appending at the tail.
			synchronized (map) {
				Descriptor<T> current = map.get(ownerClass);
				if (current != null) {
					// append to the end of the chain for this class
					while (true) {
						if (current.next == null) {
							// A repeated symbol is still appended, but lookups stop at the first
							// match, so the earliest saved member wins.
							current.next = new Descriptor<>(symbol, member);
							break;
						}
						current = current.next;
						if (current == null)
							break;
					}
				} else {
					map.put(ownerClass, new Descriptor<>(symbol, member));
				}
			}
		}
	}

	private final static class Descriptor<T> {
		final String symbol;
		final T member;
		/**
		 * Volatile so the unlocked lookup sees links appended under the lock.
		 */
		volatile Descriptor<T> next;

		Descriptor(String symbol, T member) {
			this.symbol = symbol;
			this.member = member;
		}
	}
}
