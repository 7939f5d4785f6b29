/*
 * Holds lazily created key-value state for one thread's event and ends the event through the
 * ThreadEventCache that created it.
 */
package valvirel.core.cache;

import java.util.HashMap;

public final class ThreadEvent
{
	private           HashMap<Object, Object> mappedStates;
	private ThreadEventCache cache;

	public static void endEvent( ThreadEvent e )
	{
		if (e != null)
			e.endEvent();
	}

	ThreadEvent( ThreadEventCache cache )
	{
		this.cache = cache;
	}

	public void setState( Object key, Object value )
	{
		HashMap<Object, Object> state = this.mappedStates;

		/* create the state map lazily */
		if (state == null)
			this.mappedStates = state = new HashMap<Object, Object>();

		state.put( key, value );
	}

	public Object getState( Object key )
	{
		HashMap<Object, Object> state = this.mappedStates;

		if (state != null)
			return state.get( key );
		else
			return null;
	}

	public void endEvent()
	{
		ThreadEventCache cache = this.cache;

		if (cache != null)
		{
			// Clearing the field first makes later endEvent calls no-ops; since the cache removes
			// a ThreadLocal value, this must run on the thread that started the event.
			this.cache = null;
			cache.endEvent();
		}
	}
}
