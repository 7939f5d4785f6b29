/*
 * Holds an invoke hook: the inherited hook class, name and descriptor, plus the reflected hook
 * method and whether it applies inside the hooked class.
 */
package valvirel.core.recompiler;

import java.lang.reflect.Method;

public class InvokeHook extends Hook
{
	public Method getTarget()
	{
		return target;
	}

	boolean appliesToSelf()
	{
		return appliesToSelf;
	}

	InvokeHook(String cls, String mtd, String dsc, Method target, boolean appliesToSelf)
	{
		super(cls, mtd, dsc);
		this.target = target;
		this.appliesToSelf = appliesToSelf;
	}

	private final Method target;
	private final boolean appliesToSelf;

}
