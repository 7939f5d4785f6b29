/*
 * A doubly linked list of weak-reference nodes registered with its reference queue, so entries
 * drop out once their referents are collected. Most operations first call purgeFreedNodes to
 * unlink nodes the collector enqueued, and readers also unlink nodes whose referent already reads
 * null. NodeIterator walks the links directly, unlinking cleared nodes as it goes.
 */
package valvirel.core.cache.deprecated;

import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

class WeakLinkedList<T>
{
	protected WeakNode<T> headNode;
	protected WeakNode<T> tailNode;
	/**
	 * Package-visible so WeakNode's constructor can register each node with this queue.
	 */
	ReferenceQueue<T> referenceQueue;
	private int size = 0;


	public WeakLinkedList()
	{
		referenceQueue = new ReferenceQueue<T>();
	}


	public void purgeFreedNodes()
	{
		ReferenceQueue<T> referenceQueue = this.referenceQueue;
		WeakNode<T> node;

		/* loop through all the released references and remove their node */
		while ((node = (WeakNode<T>) referenceQueue.poll()) != null)
			removeNodeNoFail( node );
	}

	private static final <T> void illegalNode( WeakNode<T> node )
	{
		throw new IllegalArgumentException();
	}

	protected WeakNode<T> newNode( T referent )
	{
		return new WeakNode<T>( referent, this );
	}


	public void addNode( WeakNode<T> node )
	{
		// Only a node made by newNode and not yet removed passes, because removal sets list to
		// null and a removed node is rejected here.
		if (node.list != this)
			illegalNode( node );

		purgeFreedNodes();

		WeakNode<T> tn = tailNode;

		node.nextNode = null;
		node.prevNode = tn;
		node.list = this;

		if (tn != null)
			tn.nextNode = node;
		else
			headNode = node;

		tailNode = node;

		++size;
	}

	public WeakNode<T> getTailNode()
	{
		purgeFreedNodes();

		return tailNode;
	}

	public T getTail()
	{
		T result = null;
		WeakNode<T> node;

		// A referent may read null before its node is enqueued, so such a node is unlinked and the
		// next one tried; null comes back only once the list is empty.
		while ((node = getTailNode()) != null)
		{
			result = node.get();

			if (result != null)
				break;

			removeNodeNoFail( node );
		}

		return result;
	}

	public WeakNode<T> getHeadNode()
	{
		purgeFreedNodes();

		return headNode;
	}

	public T getHead()
	{
		T result = null;
		WeakNode<T> node;

		while ((node = getHeadNode()) != null)
		{
			result = node.get();

			if (result != null)
				break;

			removeNodeNoFail( node );
		}

		return result;
	}

	public boolean add( T referent )
	{
		WeakNode<T> node = newNode( referent );

		addNode( node );

		return true;
	}

	public void removeNode( WeakNode<T> node )
	{
		if (node.list != this)
			illegalNode( node );

		purgeFreedNodes();

		removeNodeNoFail( node );
	}

	private final void removeNodeNoFail( WeakNode<T> node )
	{
		// The null check makes removal idempotent, since a node unlinked directly may later be
		// polled from the queue as well.
		if (node.list != null)
		{
			WeakNode<T> nn = node.nextNode;
			WeakNode<T> pn = node.prevNode;

			if (pn == null)
				headNode = nn;
			else
				pn.nextNode = nn;

			if (nn != null)
				nn.prevNode = pn;
			else
				tailNode = pn;

			node.nextNode = null;
			node.prevNode = null;
			node.list = null;

			--size;
		}
	}

	@SuppressWarnings("SynchronizationOnLocalVariableOrMethodParameter")
	public boolean remove( T referent )
	{
		boolean result = false;
		WeakNode<T> node = headNode;

		while (node != null)
		{
			T nn = node.get();
			// next is read first because removing the node clears its nextNode; matching is by
			// identity, not equals.
			WeakNode<T> next = node.nextNode;

			if (nn == referent)
			{
				removeNode( node );

				result = true;

				break;
			}
			else if (nn == null)
			{
				removeNodeNoFail( node );
			}

			node = next;
		}

		return result;
	}

	public Iterator<T> iterator()
	{
		return new NodeIterator<T>( this );
	}


	public static class NodeIterator<T> implements Iterator<T>
	{
		WeakNode<T> next;
		WeakNode<T> prev = null;
		T value;
		WeakLinkedList<T> list;


		public NodeIterator( WeakLinkedList<T> list )
		{
			this.next = list.headNode;
			this.list = list;
		}

		public boolean hasNext()
		{
			//noinspection IfMayBeConditional
			if (value == null)
			{
				// The found referent is held strongly in value until next() returns it, so it
				// cannot be collected between the two calls; cleared nodes met on the way are
				// unlinked.
				WeakNode<T> next = this.next;

				while (next != null)
				{
					T ob = next.get();

					if (ob != null)
					{
						this.next = next;
						this.prev = next.prevNode;
						this.value = ob;
						return true;
					}
					else
					{
						WeakNode<T> tmp = next;

						next = next.nextNode;
						list.removeNodeNoFail( tmp );
					}
				}

				// Once exhausted, the iterator drops its list reference and links, so a later
				// remove() throws.
				if (list != null)
				{
					this.next = null;
					this.prev = null;
					this.list = null;
				}

				return false;
			}
			else
				return true;
		}

		public T next()
		{
			T value = this.value;

			if (value == null)
			{
				if (hasNext())
					value = this.value;
				else
					throw new NoSuchElementException();
			}

			// After hasNext, this.next is the node holding value; prev becomes that node so
			// remove() and nextNode() act on the element just returned.
			this.prev = this.next;
			this.next = this.next.nextNode;
			this.value = null;

			return value;
		}

		public void remove()
		{
			WeakNode<T> prev = this.prev;

			if (prev != null)
			{
				list.removeNodeNoFail( prev );
				this.prev = null; /* undefined */
			}
			else
				throw new IllegalStateException();
		}

		public WeakNode<T> nextNode()
		{
			next();

			return prev;
		}
	}

	public int size()
	{
		if (size == 0)
			return 0;

		purgeFreedNodes();

		return size;
	}

	@SuppressWarnings("ReuseOfLocalVariable")
	public void clear()
	{
		WeakNode<T> node = headNode;

		while (node != null)
		{
			WeakNode<T> nn = node.nextNode;

			node.clear();
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;

			node = nn;
		}

		/* clean the structure */
		this.tailNode =
				this.headNode = null;
		this.size = 0;

		/* we also need to clean up the reference queue */
		ReferenceQueue queue = referenceQueue;

		// References enqueued before clear are drained so later purges find none.
		while (queue.poll() != null)
		{
		}
	}
}
