package valvirel.core.cache;

import java.util.Collection;
import java.util.HashMap;

import valvirel.core.utils.ObjectsUtils;

/**
 * Wraps a HashMap from fqdn strings to values with plain get and put, while equality and hashing
 * look only at the stored values.
 */
public class FqdnLookupTable<T>
{
	private final HashMap<String, T> values = new HashMap<String, T>();
	
	
	public T get( String fqdn )
	{
		return this.values.get( fqdn );
	}
	
	public void put( String fqdn, T value )
	{
		this.values.put( fqdn, value );
	}
	
	
	public boolean isEmpty()
	{
		return this.values.isEmpty();
	}
	
	public void clear()
	{
		this.values.clear();
	}
	
	public Collection<T> getValues()
	{
		return this.values.values();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean equals( Object obj )
	{
		if (!(obj instanceof FqdnLookupTable))
			return false;
		
		FqdnLookupTable<T> lhs = (FqdnLookupTable<T>) obj;
		
		// Keys are ignored: two tables holding the same values under different fqdns compare
		// equal, and the order of the values does not matter.
		return ObjectsUtils.equalInAnyOrder( this.values.values(), lhs.values.values() );
	}
	
	@Override
	public int hashCode()
	{
		return ObjectsUtils.hashInAnyOrder( this.values.values() );
	}
}
