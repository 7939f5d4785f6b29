/*
 * Holds the constant array filled during parsing and one queue of pending drafts per reference
 * family, then resolves each draft into a constant.
 */
package valvirel.core.patch.cg.constpool;

import valvirel.core.patch.cg.bytes.FormatException;

class LinkingContext
{
	final Constant<?>[] constants;

	final DraftQueue<String>         stringRefs;
	final DraftQueue<NameAndType>    nameAndTypeRefs;
	final DraftQueue<MemberReference> memberRefs;
	final DraftQueue<MethodHandle>    methodHandles;
	final DraftQueue<DynamicInfo>     dynamicInfoDrafts;

	LinkingContext(Constant<?>[] constants)
	{
		this.stringRefs = new DraftQueue<>();
		this.nameAndTypeRefs = new DraftQueue<>();
		this.memberRefs = new DraftQueue<>();
		this.methodHandles = new DraftQueue<>();
		this.dynamicInfoDrafts = new DraftQueue<>();
		this.constants = constants;
	}

	void link(ConstantPool pool) throws FormatException
	{
		// Each kind is linked before the kinds built from it: MemberReference holds a class name
		// and a NameAndType, and MethodHandle holds a member reference constant.
		link(stringRefs, pool);
		link(nameAndTypeRefs, pool);
		link(memberRefs, pool);
		link(methodHandles, pool);
		link(dynamicInfoDrafts, pool);
	}

	private <T> void link(DraftQueue<T> queue, ConstantPool pool) throws FormatException
	{
		for(ConstantDraft<T> draft = queue.getFirst(); draft != null; draft = draft.next)
		{
			try
			{
				// Overwrites the promise at the draft's index. A lookup failure is rethrown as a
				// FormatException at the draft's position.
				this.constants[draft.index] = draft.link(pool);
			}
			catch(PoolAccessException e)
			{
				throw new FormatException(
						draft.mark, "Invalid constant pool item of type " + draft.kind.getName(), e
						);
			}
		}
	}
}
