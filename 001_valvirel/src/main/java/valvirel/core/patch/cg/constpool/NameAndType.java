package valvirel.core.patch.cg.constpool;

public final class NameAndType
{
	private final String name;

	private final String type;

	public NameAndType(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public String getType()
	{
		return type;
	}

	/** @return the field or method descriptor, the same as {@link #getType()} */
	public String getDescriptor()
	{
		return type;
	}

	@Override
	public int hashCode()
	{
		return 31 * name.hashCode() + type.hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if(this == other)
		{
			return true;
		}
		if(!(other instanceof NameAndType))
		{
			return false;
		}

		final NameAndType that = (NameAndType) other;
		return this.name.equals(that.name) && this.type.equals(that.type);
	}
}
