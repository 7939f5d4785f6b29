package valvirel.core.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap capped at maxCapacity entries; access order (getLRUCache) evicts the least
 * recently used entry, insertion order (getCache) the first inserted.
 */
public class FixedSizeMap<K, V> extends LinkedHashMap<K, V>
{
	private final int maxCapacity;
	
	
	public static <K, V> FixedSizeMap<K, V> getLRUCache(int maxSize)
	{
		return new FixedSizeMap<K, V>(maxSize, true);
	}
	
	public static <K, V> FixedSizeMap<K, V> getCache(int maxSize)
	{
		return new FixedSizeMap<K, V>(maxSize, false);
	}
	
	
	private FixedSizeMap(int maxCapacity, boolean accessOrder)
	{
		super(maxCapacity, 0.75f, accessOrder);
		
		this.maxCapacity = maxCapacity;
	}
	
	
	/**
	 * Limit the size of the cache to <code>maxCapacity</code>
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		// Runs after each put: with a limit of 2, a third key gives size 3 and evicts the eldest.
		return this.size() > maxCapacity;
	}
}
