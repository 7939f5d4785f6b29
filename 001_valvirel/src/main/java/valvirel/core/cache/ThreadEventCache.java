package valvirel.core.cache;

/**
 * Tracks at most one ThreadEvent per thread: startEvent creates and registers one, and the event's
 * endEvent removes it.
 */
public final class ThreadEventCache
{
	private final ThreadLocal<ThreadEvent> threadLocal = new ThreadLocal<ThreadEvent>();

	public ThreadEvent startEvent()
	{
		return startEvent( false );
	}

	private ThreadEvent startEvent(boolean force)
	{
		ThreadEvent e = threadLocal.get();

		if (e != null)
		{
			/* only reuse the running event when forced */
			if (force)
				return e;

			// A nested start gets null, so only the outer caller holds the event.
			return null;
		}

		e = new ThreadEvent( this );

		threadLocal.set( e );

		return e;
	}

	void endEvent()
	{
		threadLocal.remove();
	}

	public ThreadEvent getCurrentEvent()
	{
		return threadLocal.get();
	}
}
