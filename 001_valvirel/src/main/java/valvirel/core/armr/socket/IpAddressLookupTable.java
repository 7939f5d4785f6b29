/*
 * Maps IPv4 addresses, given as byte arrays, to values. The TreeMap compares the four bytes, so a
 * lookup with a different array of equal content still finds the entry.
 */
package valvirel.core.armr.socket;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class IpAddressLookupTable<T>
{
	private static final int IP4_BYTES_ARRAY_LENGTH= 4;

	private final TreeMap<byte[], T> values= new TreeMap<byte[], T>(new ExactIp4AddressComparator());

	T get(byte[] bytes)
	{
		return this.values.get(bytes);
	}

	void put(byte[] address, T o)
	{
		this.values.put(address, o);
	}

	Collection<T> getValues()
	{
		return this.values.values();
	}

	private class ExactIp4AddressComparator implements Comparator<byte[]>
	{
		@Override
		public int compare(byte[] o1, byte[] o2)
		{
			for(int i= 0; i < IP4_BYTES_ARRAY_LENGTH; i++)
			{
				// Bytes are compared as signed values, so the order differs from numeric address
				// order; only a consistent order is needed. Each array must have at least four
				// bytes.
				int diffOfBytes= o1[i] - o2[i];

				if(diffOfBytes != 0) return diffOfBytes;
			}

			return 0;
		}
	}
}
