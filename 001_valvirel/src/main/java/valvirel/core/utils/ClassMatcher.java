package valvirel.core.utils;

/**
 * A class matcher that matches classes by identity.
 */
public class ClassMatcher
{
	protected final Class<?>[] classes;

	public ClassMatcher(Class<?>... classes)
	{
		this.classes = classes;
	}

	public boolean contains(Class<?> clazz)
	{
		// Identity comparison: same-named classes from different loaders do not match.
		for(Class<?> classLiteral:classes) if(clazz==classLiteral) return true;
		return false;
	}
}
