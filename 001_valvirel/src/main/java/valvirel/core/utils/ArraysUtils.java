package valvirel.core.utils;

/**
 * Helper methods that operate on arrays.
 */
public final class ArraysUtils
{
	/**
	 * Returns true only for a non-null array holding at least one non-null element; an empty array
	 * gives false.
	 */
	public static boolean containsElements(Object[] array)
	{
		if(array==null) return false;
		for(Object o : array) if(o!=null) return true;
		return false;
	}

	/**
	 * Returns a new array holding initialElement followed by the last maxElements elements of array;
	 * returns array unchanged when it cannot be shrunk.
	 */
	public static String[] shrink(String[] array,String initialElement,int maxElements)
	{
		if(array==null
				||	array.length < 2
				||	maxElements < 0
				||	maxElements > array.length - 1) return array;

		String[] newArray=new String[1+maxElements];
		newArray[0]=initialElement;
		// Example: array {a,b,c,d} with maxElements 2 gives {initialElement,c,d}; maxElements 0
		// gives {initialElement}.
		if(maxElements > 0) System.arraycopy(array,array.length-maxElements,newArray,1,maxElements);
		return newArray;
	}
}
