/*
 * Records mixed hash codes of preloaded objects; optimise then sorts them into buckets spread
 * evenly between the lowest and highest hash, and contains answers by bucket lookup plus binary
 * search. Calls go preload, then optimise once, then contains; after that the cache is read-only.
 */
package valvirel.core.cache.deprecated;

import java.util.Arrays;

final class HashcodeCache
{
	private static final boolean LOG = Boolean.getBoolean( "valvirel.core.cache.HashcodeCache.log" );

	private final static int TARGET_HASH_CACHE_BUCKET_SIZE = 32;

	private int buckets[][];
	private int lowestHash = Integer.MAX_VALUE;
	private int highestHash = 0;
	private double lowHighSpread;
	private int preloadedCount = 0;
	private int preloadedHashes[] = new int[TARGET_HASH_CACHE_BUCKET_SIZE]; /* all hashCode's will be non-zero because of positiveHash */

	private static final int positiveHash( Object obj )
	{
		int hash = obj.hashCode();
		// Negative or zero results become 1, keeping every stored hash positive.
		return Math.max( hash ^ (hash >> 1), 1 );
	}

	private int toIndex( int hash )
	{
		// Interpolates linearly: with lowest 10, highest 110 and 4 buckets, hash 60 gives index 1
		// and hash 110 gives index 3. With one distinct hash the spread is 0, 0/0.0 is NaN and the
		// cast gives 0.
		return (int) (((hash - lowestHash) / lowHighSpread) * (buckets.length - 1));
	}

	public boolean contains( Object o )
	{
		int hash = positiveHash( o );

		/* hashes outside the preloaded range cannot be cached */
		if (hash < lowestHash || hash > highestHash)
			return false;

		// An empty cache never gets here: highestHash stays 0, so every positive hash is out of
		// range.
		int[] bucket = buckets[ toIndex( hash ) ];
		return bucket != null && Arrays.binarySearch( bucket, hash ) >= 0;
	}


	public void preload( Object o )
	{
		if (preloadedHashes == null)
			throw new IllegalStateException( "Cache is read-only" );

		int hash = positiveHash( o );

		if (hash < lowestHash)
			lowestHash = hash;

		if (hash > highestHash)
			highestHash = hash;

		if (preloadedCount >= preloadedHashes.length)
			preloadedHashes = Arrays.copyOf( preloadedHashes, preloadedCount * 2 );

		preloadedHashes[ preloadedCount++ ] = hash;
	}

	public void optimise()
	{
		if (preloadedHashes == null)
			return;

		lowHighSpread = highestHash - lowestHash;
		/* make an array of buckets. this number is based on the expected size of the cache */
		buckets = new int[Math.max( preloadedCount / TARGET_HASH_CACHE_BUCKET_SIZE, 1 )][];
		Arrays.sort( preloadedHashes, 0, preloadedCount );

		// toIndex rises with the hash, so after sorting each bucket's hashes form one contiguous
		// sorted run that is copied whole; buckets no hash maps to stay null.
		for (int i = 0, c, j; i < preloadedCount; i += c)
		{
			j = toIndex( preloadedHashes[ i ] );
			c = countHashesForIndex( i, j );
			buckets[ j ] = Arrays.copyOfRange( preloadedHashes, i, i + c );
		}

		preloadedHashes = null;

		if (LOG)
			logSummary();
	}

	private int countHashesForIndex( int i, int j )
	{
		int c = 0;

		for (; i < preloadedCount; ++i)
		{
			if (j != toIndex( preloadedHashes[ i ] ))
				break;

			++c;
		}


		return c;
	}

	private void logSummary()
	{
		System.out.println( "Optimising hashcode cache..." );
		System.out.println( "  lowest hash=" + lowestHash );
		System.out.println( "  highest hash=" + highestHash );
		System.out.println( "  lowHighSpread=" + (int) lowHighSpread );
		System.out.println( "  total buckets=" + buckets.length );

		for (int i = 0; i < buckets.length; i++)
		{
			int[] hashcodes = buckets[ i ];
			System.out.println( "    " + i + "=" + (hashcodes != null ? hashcodes.length : -1) );
		}

	}
}
