package valvirel.core.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Keeps at most maxCapacity elements, dropping the earliest inserted one when an add finds the set
 * full.
 */
public class FixedSizeCache<E>
{
	private final int maxCapacity;
	private final LinkedHashSet<E> contents;
	
	
	public FixedSizeCache(int maxCapacity)
	{
		if (maxCapacity < 1)
			throw new IllegalArgumentException();
		
		this.maxCapacity = maxCapacity;
		// Sized so the table holds maxCapacity without rehashing: for 3, capacity 4 at load 0.75
		// allows 3 entries.
		contents = new LinkedHashSet<E>(maxCapacity * 4/3, 0.75f);
	}
	
	public boolean add(E value)
	{
		if (size() == maxCapacity)
		{
			Iterator<E> iterator = contents.iterator();
			
			iterator.next();
			iterator.remove();
		}
		
		return contents.add(value);
	}
	
	boolean contains(E obj)
	{
		return contents.contains(obj);
	}
	
	int size()
	{
		return contents.size();
	}
}
