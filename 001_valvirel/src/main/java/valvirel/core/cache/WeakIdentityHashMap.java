package valvirel.core.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry goes away once its key is no longer
 * reachable otherwise. Not thread-safe. Null keys are not supported.
 */
public final class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
    private final Map<IdentityWeakReference<K>, V> map = new HashMap<IdentityWeakReference<K>, V>();
    private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

    @Override
    public V get(final Object key) {
        expungeStaleEntries();
        return map.get(new IdentityWeakReference<Object>(key, null));
    }

    @Override
    public boolean containsKey(final Object key) {
        expungeStaleEntries();
        return map.containsKey(new IdentityWeakReference<Object>(key, null));
    }

    @Override
    public V put(final K key, final V value) {
        expungeStaleEntries();
        return map.put(new IdentityWeakReference<K>(key, queue), value);
    }

    @Override
    public V remove(final Object key) {
        expungeStaleEntries();
        return map.remove(new IdentityWeakReference<Object>(key, null));
    }

    @Override
    public int size() {
        expungeStaleEntries();
        return map.size();
    }

    @Override
    public void clear() {
        map.clear();
        expungeStaleEntries();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        final List<Entry<K, V>> entries = new ArrayList<Entry<K, V>>(map.size());
        for (final Entry<IdentityWeakReference<K>, V> entry : map.entrySet()) {
            final K key = entry.getKey().get();
            if (key != null) {
                entries.add(new SimpleImmutableEntry<K, V>(key, entry.getValue()));
            }
        }
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return entries.iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }

    private void expungeStaleEntries() {
        Object stale;
        while ((stale = queue.poll()) != null) {
            map.remove(stale);
        }
    }

    private static final class IdentityWeakReference<T> extends WeakReference<T> {
        private final int hashCode;

        IdentityWeakReference(final T referent, final ReferenceQueue<? super T> queue) {
            super(referent, queue);
            this.hashCode = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IdentityWeakReference)) {
                return false;
            }
            final Object referent = get();
            return referent != null && referent == ((IdentityWeakReference<?>) other).get();
        }
    }
}
