/*
 * Singly linked first-in, first-out queue of drafts. It threads through each draft's own next
 * field, so a draft can sit in only one queue.
 */
package valvirel.core.patch.cg.constpool;

class DraftQueue<T>
{
	private ConstantDraft<T> first;
	private ConstantDraft<T> last;

	void add(ConstantDraft<T> draft)
	{
		if(last != null)
		{
			last.next = draft;
			last = draft;
		}
		else
		{
			first = last = draft;
		}
	}

	ConstantDraft<T> getFirst()
	{
		return first;
	}
}
