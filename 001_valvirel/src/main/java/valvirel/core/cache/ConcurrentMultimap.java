/*
 * Maps each key to a concurrent set of values that callers add to without locking; getValues gives
 * a read-only live view, or an empty set for an unknown key.
 */
package valvirel.core.cache;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentMultimap<K, V>
{
	private final ConcurrentHashMap<K, Set<V>> map;

	public ConcurrentMultimap()
	{
		map = new ConcurrentHashMap<K, Set<V>>();
	}

	private Set<V> newConcurrentSet()
	{
		return Collections.newSetFromMap( new ConcurrentHashMap<V, Boolean>() );
	}

	public void put( K key, V value )
	{
		Set<V> destSet = map.get( key );

		if (destSet == null)
		{
			Set<V> newSet = newConcurrentSet();
			// When two threads race to create the set, putIfAbsent keeps the first set and the
			// loser adds into it.
			Set<V> oldSet = map.putIfAbsent( key, newSet );

			destSet = (oldSet != null) ? oldSet : newSet;
		}

		destSet.add( value );
	}

	public Set<V> getValues( K key )
	{
		Set<V> destSet = map.get( key );

		destSet = (destSet != null) ? Collections.unmodifiableSet( destSet ) : Collections.<V>emptySet();

		return destSet;
	}
}
