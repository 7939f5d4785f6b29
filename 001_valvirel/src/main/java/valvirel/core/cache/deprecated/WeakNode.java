/*
 * A weak reference that doubles as a WeakLinkedList link and is enqueued on the list's queue once
 * collected.
 */
package valvirel.core.cache.deprecated;

import java.lang.ref.WeakReference;

class WeakNode<T> extends WeakReference<T>
{
	protected WeakNode<T> nextNode;
	protected WeakNode<T> prevNode;
	protected WeakLinkedList<T> list;


	public WeakNode( T referent, WeakLinkedList<T> list )
	{
		// Null is rejected first, because get() would make a null referent look cleared.
		super( checkNode( referent ), list.referenceQueue );

		this.list = list;
	}

	private static final <T> T checkNode( T referent )
	{
		if (referent != null)
			return referent;
		else
			throw new IllegalArgumentException( "referent cannot be null" );
	}
}
