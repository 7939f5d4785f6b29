/*
 * Immutable value naming a class member as a class name plus a NameAndType, with equality and hash
 * over both.
 */
package valvirel.core.patch.cg.constpool;

public final class MemberReference
{
	private final String     className;

	private final NameAndType member;

	public MemberReference(String className, NameAndType member)
	{
		this.className = className;
		this.member = member;
	}

	public String getClassName()
	{
		return className;
	}

	public NameAndType getMember()
	{
		return member;
	}

	@Override
	public int hashCode()
	{
		// Both fields must be non-null, since hashCode and equals call methods on them.
		return  31 * className.hashCode() + member.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if(this == other)
		{
			return true;
		}
		if(!(other instanceof MemberReference))
		{
			return false;
		}

		final MemberReference that = (MemberReference) other;
		return  this.className.equals(that.className) && this.member.equals(that.member);
	}
}
