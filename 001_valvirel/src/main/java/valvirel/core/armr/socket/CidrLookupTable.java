/*
 * Maps CIDR blocks to values in a TreeMap sorted by ArmrCidrWrapperComparator. get(int) scans the
 * keys in that order and returns the first block that contains the address, so the longest mask
 * wins. get(ArmrCidr) and contains find an entry by an equal CIDR in a linear scan.
 */
package valvirel.core.armr.socket;

import renlera.api.socket.ArmrCidr;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

class CidrLookupTable<T>
{
	private final TreeMap<ArmrCidrWrapper, T> values= new TreeMap<ArmrCidrWrapper, T>(new ArmrCidrWrapperComparator());

	void put(ArmrCidrWrapper wrapper, T o)
	{
		this.values.put(wrapper, o);
	}

	T get(int address)
	{
		if(this.values.isEmpty()) return null;

		for(ArmrCidrWrapper wrapper : this.values.keySet())
		{
			if(wrapper.contains(address))
			{
				return this.values.get(wrapper);
			}
		}

		return null;
	}

	Collection<T> getValues()
	{
		return this.values.values();
	}

	T get(ArmrCidr cidr)
	{
		for(Map.Entry<ArmrCidrWrapper, T> entry : this.values.entrySet())
		{
			if(entry.getKey().armrCidr.equals(cidr))
			{
				return entry.getValue();
			}
		}

		return null;
	}

	boolean contains(ArmrCidr cidr)
	{
		return this.get(cidr) != null;
	}
}
