/*
 * Collects hooks declared by annotations on public static methods of trampoline classes, and
 * indexes them by the class they target so the recompiler can look them up while rewriting
 * bytecode. Loading walks a trampoline's class chain and reads each declared method's
 * InvokeHookFor, CallerHookFor, MethodHookFor, EnterHookFor or ExitHookFor annotation. It drops
 * hooks whose OS or JRE rules do not match the current environment and files the rest in one of
 * three concurrent maps. Loading runs under the instance lock through the two public add methods,
 * while lookups read the maps without locking. Throwables raised during loading are caught and
 * reported to the built-in self test instead of reaching the caller.
 */
package valvirel.core.recompiler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;

import valvirel.core.bytecode.SignatureParser;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.hook.CallerHookFor;
import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;
import valvirel.core.hook.MethodHookFor;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.utils.DescriptorVerifier;

public final class HookRegistry
{
	/**
	 * Registers hooks from the class and its public superclasses; any throwable is handed to the
	 * TRAMPOLINES self test rather than propagated.
	 */
	public synchronized void addTrampolineHooks(Class<?> trampoline)
	{
		try
		{
			loadHooks(trampoline);
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.TRAMPOLINES.failIfEnabled(e);
		}
	}

	/**
	 * Looks up by Class.getName(), the dotted form, which addInvokeHook registers alongside the
	 * slash form used in bytecode.
	 */
	public InvokeHookInfo getInvokeHook(Class<?> target)
	{
		return invokeHooks.get(target.getName());
	}

	/**
	 * Walks the object's class upward and loads hooks from each class whose direct superclass is
	 * the bootstrap trampoline; loadHooks then walks that class's own ancestors as well. Failures
	 * go to the ENVIRONMENT self test.
	 */
	@Deprecated
	public synchronized void addLegacyTrampolineHooks(Object trampoline)
	{
		try
		{
			Class<?> cl = trampoline.getClass();
			do
			{
				if (cl.getSuperclass() == getBootstrapTrampoline())
				{
					loadHooks(cl);
				}
				cl = cl.getSuperclass();
			}
			while (cl != null);
		}
		catch (Throwable e)
		{
			BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
		}
	}
	
	/**
	 * A non-public class contributes none of its methods, but its ancestors are still visited. The
	 * logged name is the simple name of the starting class, captured before the loop reassigns
	 * trampoline, and the count is hook entries registered, not methods.
	 */
	private void loadHooks(Class<?> trampoline)
	{
		int count = 0;
		final String className = trampoline.getSimpleName();
		while (trampoline != null)
		{
			if (!Modifier.isPublic(trampoline.getModifiers()))
			{
				// Non-public classes are skipped.
				//
				trampoline = trampoline.getSuperclass();
				continue;
			}
			for (final Method method : trampoline.getDeclaredMethods())
			{
				count += loadHook(method);
			}
			trampoline = trampoline.getSuperclass();
		}
		VMLog.debug(LogCategory.RECOMPILER, "Registered " + count + " hooks from " + className);
	}
	
	CallerHookInfo getCallerHook(String key)
	{
		return callerHooks.get(key);
	}
	
	InvokeHookInfo getInvokeHook(String name)
	{
		return invokeHooks.get(name);
	}
	
	MethodHookInfo getMethodHook(String name)
	{
		return methodHooks.get(name);
	}
	
	/**
	 * Returns how many hook entries the method's annotations produced. count tracks how many hook
	 * annotations were seen, so a duplicate is reported only after all of them have already been
	 * loaded.
	 */
	private int loadHook(Method method)
	{
		int count = 0;
		int count2 = 0;
		for (final Annotation annotation : method.getDeclaredAnnotations())
		{
			if (annotation instanceof InvokeHookFor)
			{
				count++;
				count2 += loadInvokeHookFor(method, (InvokeHookFor)annotation);
			}
			else if (annotation instanceof CallerHookFor)
			{
				count++;
				count2 += loadCallerHookFor(method, (CallerHookFor)annotation);
			}
			else if (annotation instanceof MethodHookFor)
			{
				count++;
				count2 += loadMethodHookFor(method, (MethodHookFor)annotation);
			}
			else if (annotation instanceof EnterHookFor)
			{
				count++;
				count2 += loadEnterHookFor(method, (EnterHookFor)annotation);
			}
			else if (annotation instanceof ExitHookFor)
			{
				count++;
				count2 += loadExitHookFor(method, (ExitHookFor)annotation);
			}
		}
		if (count > 1)
		{
			// Duplicate HookFor annotation.
			//
			BuiltInSelfTest.RECOMPILER.fail("Duplicate HookFor annotation on '" + method + "'");
		}
		return count2;
	}
	
	private static void bistCheckIsLegalMethod(Method method)
	{
		if (!isLegalHookForMethod(method))
		{
			BuiltInSelfTest.RECOMPILER.fail("Illegal HookFor annotation on '" + method + "'");
		}
	}
	
	/**
	 * Rewritten code reaches hooks with INVOKESTATIC, so a hook method has to be public and
	 * static.
	 */
	private static boolean isLegalHookForMethod(Method method)
	{
		return Modifier.isPublic(method.getModifiers()) &&
				Modifier.isStatic(method.getModifiers());
	}
	
	/**
	 * A null or empty rule list applies everywhere; otherwise a single rule compatible with
	 * currentOS is enough.
	 */
	private boolean isForCurrentOS(String[] rules)
	{
		if (isNullOrEmpty(rules)) return true;
		for (final String rule : rules)
		{
			if (currentOS.isCompatible(rule)) return true;
		}
		return false;
	}
	
	private boolean isForCurrentJRE(String[] rules)
	{
		if (isNullOrEmpty(rules)) return true;
		for (final String rule : rules)
		{
			if (currentJRE.isCompatible(rule)) return true;
		}
		return false;
	}
	
	/**
	 * True when either the OS or the JRE rules exclude the current environment; both must pass for
	 * a hook to load.
	 */
	private boolean isNotApplicable(String[] rulesOS, String[] rulesJRE)
	{
		return !isForCurrentOS(rulesOS) || !isForCurrentJRE(rulesJRE);
	}
	
	private static void testMethodDescriptor(String descriptor)
	{
		DescriptorVerifier.testMethodDescriptor(BuiltInSelfTest.RECOMPILER, descriptor);
	}
	
	/**
	 * Legality is checked first, so an illegal method is reported even when the hook is skipped
	 * here. The same hook method is registered for method() and for each entry of methods(), so
	 * the result is 1 plus the length of methods(). Each signature is tested only after the
	 * applicability check.
	 */
	private int loadInvokeHookFor(Method holder, InvokeHookFor hookFor)
	{
		bistCheckIsLegalMethod(holder);
		
		if (isNotApplicable(hookFor.os(), hookFor.jre())) return 0;
		
		loadInvokeHookFor(holder, hookFor.method(), hookFor.appliesToSelf());
		int count = 1;
		for (final String method : hookFor.methods())
		{
			loadInvokeHookFor(holder, method, hookFor.appliesToSelf());
			count++;
		}
		return count;
	}
	
	/**
	 * The hook class is converted to internal slash form, e.g. a.b.Hooks becomes a/b/Hooks, and
	 * its descriptor comes from the reflected method, so rewritten code can emit INVOKESTATIC to
	 * it directly.
	 */
	private void loadInvokeHookFor(Method holder, String signature, boolean appliesToSelf)
	{
		testMethodDescriptor(signature);
		
		final InvokeHook hook = new InvokeHook(
					holder.getDeclaringClass().getName().replace('.', '/'),
					holder.getName(),
					Type.getMethodDescriptor(holder),
					holder,
					appliesToSelf);

		addInvokeHookFor(
				SignatureParser.getClassName(signature),
				SignatureParser.getMethodName(signature),
				SignatureParser.getMethodDescriptor(signature),
				hook);
	}

	/**
	 * Unlike invoke hooks, the descriptor is tested before the OS/JRE check, so a malformed
	 * signature is reported even for hooks that will not load. Each reject() entry is passed to
	 * rejectCaller before the hook is registered.
	 */
	private int loadCallerHookFor(Method holder, CallerHookFor hookFor)
	{
		bistCheckIsLegalMethod(holder);
		
		final String signature = hookFor.method();
		testMethodDescriptor(signature);
		if (isNotApplicable(hookFor.os(), hookFor.jre())) return 0;
		
		final CallerHook hook = new CallerHook(
					holder.getDeclaringClass().getName().replace('.', '/'),
					holder.getName(),
					Type.getMethodDescriptor(holder));

		final String[] rejected = hookFor.reject();
		if (rejected != null) for (final String method : rejected)
		{
			hook.rejectCaller(method);
		}
		
		addCallerHookFor(
			SignatureParser.getClassName(signature),
			SignatureParser.getMethodName(signature),
			SignatureParser.getMethodDescriptor(signature),
			hook);
		return 1;
	}
	
	/**
	 * Creation goes through addInvokeHook, so a new info is indexed under both name forms before
	 * this member's hook is added to it.
	 */
	private void addInvokeHookFor(String className, String methodName, String methodDesc, InvokeHook hook)
	{
		InvokeHookInfo info = getInvokeHook(className);
		if (info == null)
		{
			info = new InvokeHookInfo(className);
			addInvokeHook(info);
		}
		info.addInvokeHook(new MemberInfo(methodName, methodDesc), hook);
	}
	
	private void addCallerHookFor(String className, String methodName, String methodDesc, CallerHook hook)
	{
		CallerHookInfo info = getCallerHook(className);
		if (info == null)
		{
			info = new CallerHookInfo(className);
			addCallerHook(info);
		}
		info.addCallerHook(new MemberInfo(methodName, methodDesc), hook);
	}

	/**
	 * Method and exit hooks both build a ReturnHook and differ only in whether it is added with
	 * addMethodHook or addExitHook; enter hooks build an ActionHook.
	 */
	private int loadMethodHookFor(Method holder, MethodHookFor hookFor)
	{
		bistCheckIsLegalMethod(holder);
		
		final String signature = hookFor.method();
		testMethodDescriptor(signature);
		if (isNotApplicable(hookFor.os(), hookFor.jre())) return 0;
		
		final String className = SignatureParser.getClassName(signature);
		final String methodName = SignatureParser.getMethodName(signature);
		final String descriptor = SignatureParser.getMethodDescriptor(signature);
		
		final MethodHookInfo info = getMethodHookInfo(className);
		
		final ReturnHook hook = new ReturnHook(
				holder.getDeclaringClass().getName().replace('.', '/'),
				holder.getName(),
				Type.getMethodDescriptor(holder),
				hookFor.override());
		
		info.addMethodHook(new MemberInfo(methodName, descriptor), hook);
		return 1;
	}
	
	private int loadEnterHookFor(Method holder, EnterHookFor hookFor)
	{
		bistCheckIsLegalMethod(holder);
		
		final String signature = hookFor.method();
		testMethodDescriptor(signature);
		if (isNotApplicable(hookFor.os(), hookFor.jre())) return 0;
		
		final String className = SignatureParser.getClassName(signature);
		final String methodName = SignatureParser.getMethodName(signature);
		final String descriptor = SignatureParser.getMethodDescriptor(signature);

		final MethodHookInfo info = getMethodHookInfo(className);
		
		final ActionHook hook = new ActionHook(
				holder.getDeclaringClass().getName().replace('.', '/'),
				holder.getName(),
				Type.getMethodDescriptor(holder),
				hookFor.override());

		info.addEnterHook(new MemberInfo(methodName, descriptor), hook);
		return 1;
	}

	private int loadExitHookFor(Method holder, ExitHookFor hookFor)
	{
		bistCheckIsLegalMethod(holder);
		
		final String signature = hookFor.method();
		testMethodDescriptor(signature);
		if (isNotApplicable(hookFor.os(), hookFor.jre())) return 0;
		
		final String className = SignatureParser.getClassName(signature);
		final String methodName = SignatureParser.getMethodName(signature);
		final String descriptor = SignatureParser.getMethodDescriptor(signature);

		final MethodHookInfo info = getMethodHookInfo(className);
		
		final ReturnHook hook = new ReturnHook(
				holder.getDeclaringClass().getName().replace('.', '/'),
				holder.getName(),
				Type.getMethodDescriptor(holder),
				hookFor.override());

		info.addExitHook(new MemberInfo(methodName, descriptor), hook);
		return 1;
	}
	
	/**
	 * Reached only while addTrampolineHooks or addLegacyTrampolineHooks holds the instance lock,
	 * so at most one info is created per target class.
	 */
	private MethodHookInfo getMethodHookInfo(String target)
	{
		MethodHookInfo info = getMethodHook(target);
		if (info == null)
		{
			info = new MethodHookInfo(target);
			addMethodHook(info);
		}
		return info;
	}
	
	/**
	 * A target class owns at most one CallerHookInfo; registering a second one is an invalid
	 * state.
	 */
	private synchronized void addCallerHook(CallerHookInfo info)
	{
		if (callerHooks.putIfAbsent(info.getTargetClass(), info) != null)
		{
			throw RecompilerError.invalidState();
		}
	}

	/**
	 * Indexes the info under the slash name and the dotted name, e.g. java/lang/String and
	 * java.lang.String. Both keys must be new: if only one existed, o1 and o2 differ, and if both
	 * existed, o1 is non-null; either case throws.
	 */
	private synchronized void addInvokeHook(InvokeHookInfo info)
	{
		final String key1 = info.getTargetClass();		// slashName
		final String key2 = key1.replace('/', '.');		// dotName
		final InvokeHookInfo o1 = invokeHooks.putIfAbsent(key1, info);
		final InvokeHookInfo o2 = invokeHooks.putIfAbsent(key2, info);
		if (o1 != o2)
		{
			throw RecompilerError.invalidState();
		}
		if (o1 != null)
		{
			throw RecompilerError.invalidState();
		}
	}
	
	private synchronized void addMethodHook(MethodHookInfo info)
	{
		if (methodHooks.putIfAbsent(info.getTargetClass(), info) != null)
		{
			throw RecompilerError.invalidState();
		}
	}
	
	public HookRegistry(OSInfo current, JREInfo currentJRE)
	{
		invokeHooks = new ConcurrentHashMap<String, InvokeHookInfo>();
		methodHooks = new ConcurrentHashMap<String, MethodHookInfo>();
		callerHooks = new ConcurrentHashMap<String, CallerHookInfo>();
		
		this.currentOS = current;
		this.currentJRE = currentJRE;
	}
	
	/**
	 * Loads the class through the bootstrap loader without initializing it, and rejects a class of
	 * that name defined by any other loader; the result is cached in bootstrapType.
	 */
	private static Class<?> getBootstrapTrampoline()
	{
		if (bootstrapType == null)
		{
			try
			{
				bootstrapType = Class.forName("valvirel.core.trampolines.BootstrapTrampoline", false, null);
				if (bootstrapType.getClassLoader() != null)
				{
					throw new InternalError("Invalid bootstrap trampoline");
				}
			}
			catch (ClassNotFoundException e)
			{
				throw new InternalError("Bootstrap trampoline not found");
			}
		}
		return bootstrapType;
	}

	private static Class<?> bootstrapType;

	private static boolean isNullOrEmpty(String[] rules)
	{
		return rules == null || rules.length == 0;
	}
	
	/**
	 * Keyed by target class name; invokeHooks holds each info twice, once under the slash name and
	 * once under the dot name.
	 */
	private final ConcurrentHashMap<String, InvokeHookInfo> invokeHooks;
	private final ConcurrentHashMap<String, MethodHookInfo> methodHooks;
	private final ConcurrentHashMap<String, CallerHookInfo> callerHooks;
	
	private final OSInfo currentOS;
	private final JREInfo currentJRE;
}
