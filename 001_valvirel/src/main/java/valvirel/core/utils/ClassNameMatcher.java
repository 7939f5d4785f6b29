/*
 * Keeps a list of class names and answers whether a given dot or slash name is among them. Every
 * input name is passed through StringUtils.replaceAllInAll with '/' and '.' and is then stored as
 * a dot-name ClassName. The lookups scan the list in order.
 */
package valvirel.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that matches a class name in either dot notation or slash notation.
 *
 */
public class ClassNameMatcher
{
	/**
	 * Built through the private constructor, so it skips the non-empty check in
	 * fromSlashOrDotNames.
	 */
	public static final ClassNameMatcher EMPTY = new ClassNameMatcher(new String[0]);

	private final List<ClassName> classNames;

	/**
	 * Throws IllegalArgumentException on a null or empty argument.
	 */
	public static  ClassNameMatcher fromSlashOrDotNames(String... classNames )
	{
		ClassNameMatcher matcher = null;
		if ( classNames != null && classNames.length != 0 ) {
			matcher = new ClassNameMatcher(StringUtils.replaceAllInAll(classNames,'/','.'));
		} else {
			throw new IllegalArgumentException( "our coding error" );
		}
		return matcher;
	}
	/**
	 * Class.getName yields dot names, which then go through fromSlashOrDotNames.
	 */
	public static ClassNameMatcher forClasses( Class<?>... classes ) {
		List<String> classNames = new ArrayList<>( classes.length );
		for ( Class<?> clazz : classes ) {
			classNames.add( clazz.getName() );
		}
		return fromSlashOrDotNames( classNames.toArray( new String[0] ) );
	}
	private ClassNameMatcher(String[] classNames) {
		this.classNames = new ArrayList<>( classNames.length );
		for ( String className : classNames ) {
			this.classNames.add( ClassName.fromDotName( className ) );
		}
	}

	public boolean containsDotName( String className ) {
		for ( ClassName name : classNames ) {
			if ( name.getDotName().equals( className ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each stored name derives and caches its slash form on the first call here.
	 */
	public boolean containsSlashName( String className ) {
		for ( ClassName name : classNames ) {
			if ( name.getSlashName().equals( className ) ) {
				return true;
			}
		}
		return false;
	}

}
