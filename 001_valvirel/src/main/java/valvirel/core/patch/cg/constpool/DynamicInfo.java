/*
 * Immutable value of a dynamic constant: a bootstrap method index paired with a NameAndType.
 * Equality and hash cover both fields.
 */
package valvirel.core.patch.cg.constpool;

public final class DynamicInfo
{
	private final int bootstrapMethodIndex;
	private final NameAndType member;

	public DynamicInfo(int bootstrapMethodIndex, NameAndType member)
	{
		this.bootstrapMethodIndex = bootstrapMethodIndex;
		this.member = member;
	}

	public int getBootstrapMethodIndex()
	{
		return bootstrapMethodIndex;
	}

	public NameAndType getMember()
	{
		return member;
	}

	@Override
	public int hashCode()
	{
		// member must be non-null, because hashCode and equals both call methods on it.
		return 31 * bootstrapMethodIndex + member.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if(this == other)
		{
			return true;
		}
		if(!(other instanceof DynamicInfo))
		{
			return false;
		}

		final DynamicInfo that = (DynamicInfo) other;
		return this.bootstrapMethodIndex == that.bootstrapMethodIndex && this.member.equals(that.member);
	}
}
