package valvirel.core.patch.cg.constpool;

/**
 * The kind of a constant pool entry; {@code T} is the type of the entry's value. The kinds are the instances of
 * {@link Constants} and are compared by identity.
 */
public final class ConstantKind<T>
{
	private final String name;

	ConstantKind(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
