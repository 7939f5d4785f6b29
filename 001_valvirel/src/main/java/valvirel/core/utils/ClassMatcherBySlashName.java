package valvirel.core.utils;

import java.util.ArrayList;

/**
 * This class match by name. It allows to match classes when we can only get the name.
 *
 */
public class ClassMatcherBySlashName extends ClassMatcher
{
	private final ArrayList<String> classNames;
	
	public ClassMatcherBySlashName(Class<?>... classes)
	{
		super(classes);
		this.classNames = new ArrayList<>(classes.length);
		// Names are stored in slash form, e.g. java/lang/String, so contains(String) matches only
		// slash input.
		for(Class<?> clazz : classes)
			classNames.add(clazz.getName().replace('.', '/'));
	}
		
	public boolean contains(String s)
	{
		return classNames.contains(s);
	}
}
