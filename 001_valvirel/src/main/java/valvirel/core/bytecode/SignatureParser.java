/*
 * Splits a signature of the form owner.name(descriptor) at its first '.' and first '(': for
 * "Foo.bar(I)V" the parts are "Foo", "bar" and "(I)V".
 */
package valvirel.core.bytecode;

public class SignatureParser
{

	public static String getClassName( String signature )
	{
		int i = signature.indexOf( '.' );
		if (i >= 0)
			return signature.substring( 0, i );
		else
			return signature;
	}

	public static String getMethodName( String signature )
	{
		int i = signature.indexOf( '.' );
		// With no '.', the name starts at index 0, so "bar(I)V" gives "bar".
		if (i < 0)
			i = 0;
		else
			i++;
		int e = signature.indexOf( '(', i );
		if (e >= 0)
			return signature.substring( i, e );
		else
			throw new IllegalArgumentException();
	}

	public static String getMethodDescriptor( String signature )
	{
		int i = signature.indexOf( '(' );
		if (i >= 0)
			return signature.substring( i, signature.length() );
		else
			throw new IllegalArgumentException();
	}
}
