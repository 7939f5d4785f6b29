/*
 * Builds method-hook consumers during recompilation by looking up hooks in the registry under the
 * class's own name and under each interface it implements. shouldProcess filters classes up front,
 * and getMethodConsumerFor merges every hook it finds into one consumer, returning null when none
 * apply.
 */
package valvirel.core.recompiler;

import valvirel.core.utils.ClassNameMatcher;

public class MethodHookConsumerFactory extends MethodConsumerFactory {

	private final HookRegistry hookRegistry;
	private final ClassNameMatcher zombiedClassesMatcher;
	
	public MethodHookConsumerFactory(HookRegistry hookRegistry, ClassNameMatcher zombiedClassesMatcher) {
		this.hookRegistry = hookRegistry;
		this.zombiedClassesMatcher = zombiedClassesMatcher;
	}
	
	@Override
	public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor ccv) {
		String className = ccv.getClassName();
		// This may be null when only interfaces carry hooks; each interface's hooks are merged in
		// below.
		MethodHookInfo hooks = hookRegistry.getMethodHook(className);
		String[] classInterfaces = ccv.getInterfaces();
		for (String _interface : classInterfaces) {
			MethodHookInfo interfaceHooks = hookRegistry.getMethodHook(_interface);
			if (interfaceHooks != null) {
				hooks = CompoundMethodHookInfo.combine(hooks, interfaceHooks); 
			}
		}
		// A null return means this class gets no hook consumer.
		if (hooks == null) return null;
		
		String injectedTagClass = null;
		// The tag class handed to the consumer ends up as the class's own name.
		if (injectedTagClass == null) injectedTagClass = className;
		return new MethodHookConsumer(ccv, hooks, injectedTagClass, zombiedClassesMatcher);
	}

	@Override
	public boolean shouldProcess(ClassFileInfo cinfo) {
		String className = cinfo.getName();
		MemberInfo memberInfo = cinfo.getMethodInfo();
		// Classes without method info are never processed, even when a hook is registered for
		// them.
		if (memberInfo != null) {
			if (null != hookRegistry.getMethodHook(className))
				return true;
			for (String _interface : cinfo.getInterfaces()) {
				if (null != hookRegistry.getMethodHook(_interface))
					return true;
			}
		}
		return false;
	}
}
