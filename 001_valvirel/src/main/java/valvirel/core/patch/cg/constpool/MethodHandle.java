/*
 * Value pairing a reference kind number with the member reference constant it points to; equality
 * and hash cover both.
 */
package valvirel.core.patch.cg.constpool;

public final class MethodHandle
{
	final int                      refType;
	final Constant<MemberReference> memberRef;

	public MethodHandle(int refType, Constant<MemberReference> memberRef)
	{
		this.refType = refType;
		this.memberRef = memberRef;
	}

	public int getRefType()
	{
		return refType;
	}

	public Constant<MemberReference> getMemberRef()
	{
		return memberRef;
	}

	@Override
	public int hashCode()
	{
		// Delegates to the Constant's own hashCode and equals, so two handles match only as far as
		// their member constants do.
		return 31 * refType + memberRef.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if(this == other)
		{
			return true;
		}
		if(!(other instanceof MethodHandle))
		{
			return false;
		}

		final MethodHandle that = (MethodHandle) other;
		return this.refType == that.refType && this.memberRef.equals(that.memberRef);
	}
}
