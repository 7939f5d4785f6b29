package valvirel.core.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An {@link Iterator} that combines multiple iterators into one, as created by
 * {@link #combine(Iterator[])}.
 */
public final class CompoundIterator<E> implements Iterator<E>
{
	private Iterator<E>[] iterators;
	private int current;

	private CompoundIterator(Iterator<E>... iterators)
	{
		this.iterators=iterators;
		this.current=0;
	}

	@Override
	public boolean hasNext()
	{
		// Moves current past exhausted iterators and leaves it there, so later calls skip them.
		for(Iterator[] iterators = this.iterators; current < iterators.length; current++)
			if(iterators[current].hasNext()) return true;
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E next()
	{
		// Runs the same scan as hasNext, so next works without a prior hasNext call.
		for(Iterator[] iterators = this.iterators; current < iterators.length; current++)
			if(iterators[current].hasNext()) return (E)iterators[current].next();
		throw new NoSuchElementException();
	}

	/**
	 * Removing elements from sub-collections is not implemented.
	 */
	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("remove");
	}

	/**
	 * Generates an optimized CompoundIterator.
	 */
	public static <E> Iterator<E> combine(Iterator<E>... iterators)
	{
		// Zero iterators give an empty iterator and a single one is returned as is, with no
		// wrapper.
		if(iterators.length <= 0)
			return CollectionsUtils.emptyIterator();
		if(iterators.length==1)
			return iterators[0];
		return new CompoundIterator<>(iterators);
	}
}
