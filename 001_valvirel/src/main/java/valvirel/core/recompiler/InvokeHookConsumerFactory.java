/*
 * Creates InvokeHookConsumers that share one HookRegistry, and lets the recompiler skip classes
 * with no hooked call. shouldProcess scans the constant pool's method references, reusing one
 * MemberInfo, and answers true at the first one for which onInvoke returns a hook.
 */
package valvirel.core.recompiler;

public class InvokeHookConsumerFactory extends MethodConsumerFactory
{
	@Override
	public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor cw)
	{
		return new InvokeHookConsumer(cw, hookRegistry);
	}

	@Override
	public boolean shouldProcess(ClassFileInfo cl)
	{
		// Fast path for Y/N test.
		//
		final int entries = cl.getConstantPoolCount();
		
		MemberInfo tmp = null;
		// Constant pool indices start at 1; entries without a method-reference owner are skipped.
		for (int i = 1; i < entries; i++)
		{
			String owner = cl.getMethodrefClass(i);
			if (owner == null) continue;
			
			final InvokeHookInfo info = hookRegistry.getInvokeHook(owner);
			if (info == null) continue;
			
			if (tmp == null) tmp = new MemberInfo();
			InvokeHook hook = info.onInvoke(
					tmp.set(cl.getMethodrefName(i), cl.getMethodrefDescriptor(i)),
					cl.getName());

			if (hook != null)
			{
				return true;
			}
		}
		return false;
	}

	public InvokeHookConsumerFactory(HookRegistry hooks)
	{
		hookRegistry = hooks;
	}
	
	private final HookRegistry hookRegistry;
}
