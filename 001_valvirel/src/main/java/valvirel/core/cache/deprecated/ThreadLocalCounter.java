package valvirel.core.cache.deprecated;

/**
 * Keeps a separate int counter per thread, created at zero on first use; decrement adds -1, and
 * reset replaces the thread's counter with a new zeroed one.
 */
final class ThreadLocalCounter
{
	private final ThreadLocal<Counter> counterHolder = new ThreadLocal<Counter>();

	public void reset()
	{
		counterHolder.set( new Counter() );
	}

	public int increment()
	{
		return increment( 1 );
	}

	public int increment( int amount )
	{
		Counter counter = summonCounter();

		counter.value += amount;

		return counter.value;
	}

	public int decrement()
	{
		return increment( -1 );
	}

	public int getCount()
	{
		return summonCounter().value;
	}

	public boolean isCountPositive()
	{
		return summonCounter().value > 0;
	}

	private Counter summonCounter()
	{
		Counter counter = counterHolder.get();

		if (counter == null)
		{
			// Reads back the counter that reset just stored.
			reset();
			return counterHolder.get();
		}

		return counter;
	}
}
