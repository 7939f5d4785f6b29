package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvirel.core.hook.CallerHookFor;
import valvirel.core.hook.EnterHookFor;
import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;
import valvirel.core.hook.MethodHookFor;

/**
 * Every class of the trampolines package, as TrampolineLoader injects them: each a BootstrapTrampoline, and each hook
 * annotation as HookRegistry reads it naming a method of this JDK, with the parameters its kind of hook passes.
 */
class TrampolineHooksTest {

    /** The core classes that implement (or, for an SPI, are handed to) each trampoline. */
    private static final String[][] IMPLEMENTATIONS = {
            {"ActionTrampoline", "valvirel.core.recompiler.ActionTrampolineImpl"},
            {"DNSLookupTrampolineSPI", "valvirel.core.dns.DNSLookupTrampolineImpl"},
            {"FileTrampoline", "valvirel.core.file.FileTrampolineImpl"},
            {"HookTracerTrampoline", "valvirel.core.metrics.HookTracer$HookTracerTrampolineImpl"},
            {"JavaLangTrampoline", "valvirel.core.java.lang.JavaLangTrampolineImpl"},
            {"NetworkTrampoline", "valvirel.core.network.NetworkTrampolineImpl"},
            {"PatchTrampoline", "valvirel.core.armr.patch.PatchTrampolineImpl"},
            {"SanitizationTrampoline", "valvirel.core.servlet.SanitizationTrampolineImpl"},
            {"ServletTrampoline", "valvirel.core.servlet.ServletTrampolineImpl"},
            {"SpringBootApplicationStartTrampoline", "valvirel.core.apip.spring.boot.discovery.SpringBootApplicationStartTrampolineImpl"},
            {"StringTrampoline", "valvirel.core.tainting.StringTrampolineImpl"},
            {"StringBuilderTrampoline", "valvirel.core.tainting.StringBuilderTrampolineImpl"},
            {"StringBufferTrampoline", "valvirel.core.tainting.StringBufferTrampolineImpl"},
            {"StringConcatFactoryTrampoline", "valvirel.core.tainting.StringConcatFactoryTrampolineImpl"},
            {"StringConstructorTrampoline", "valvirel.core.tainting.StringConstructorTrampolineImpl"},
            {"TaintTrampoline", "valvirel.core.tainting.TaintTrampolineImpl"},
            {"TaintPropagationTrampolineSPI", "valvirel.core.tainting.TaintPropagationTrampolineImpl"},
            {"TagTrampoline", "valvirel.core.recompiler.TagTrampolineImpl"},
            {"TraceExceptionsTrampoline", "valvirel.core.env.TraceExceptionsTransformer$TraceExceptionsTrampolineImpl"},
            {"UncatchableThrowablesTrampoline", "valvirel.core.exception.UncatchableThrowablesTrampolineImpl"},
            {"WeblogicJspWriterTrampoline", "valvirel.core.servlet.WeblogicJspWriterTrampolineImpl"},
            {"WeblogicServletOutputStreamTrampoline", "valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl"},
            {"XmlDecoderTrampoline", "valvirel.core.deserial.XmlDecoderTrampolineImpl"},
            {"XmlParserTrampoline", "valvirel.core.xml.XmlParserTrampolineImpl"},
            {"NioTrampoline", "valvirel.core.nio.NioTrampolineImpl"},
            {"SQLTrampoline", "valvirel.core.sql.SqlTrampolineImpl"},
            {"DeserialTrampoline", "valvirel.core.deserial.DeserialTrampolineImpl"},
            {"GetURLsTrampoline", "valvirel.core.agent.GetURLsTrampolineImpl"},
            {"LatestUserDefinedLoaderTrampoline", "valvirel.core.agent.LatestUserDefinedLoaderTrampolineImpl"},
            {"ReflectTrampoline", "valvirel.core.agent.ReflectTrampolineImpl"},
    };

    /** Hooks of the first commit, without a JRE restriction, on methods that JDK 17 does not have. */
    private static final List<String> FIRST_COMMIT_HOOKS_ON_OTHER_JDKS = List.of(
            "java/lang/Thread.stop(Ljava/lang/Throwable;)V",
            "java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;");

    @Test
    void everyHookNamesAMethodOfThisJdkWithTheParametersOfItsKind() throws Exception {
        final Map<String, Method> hooked = new HashMap<>();
        final List<String> missing = new ArrayList<>();
        int checked = 0;
        for (Class<?> trampoline : trampolines()) {
            assertTrue(BootstrapTrampoline.class.isAssignableFrom(trampoline), trampoline.getName());
            assertTrue(Modifier.isPublic(trampoline.getModifiers()), trampoline.getName());
            for (Method hook : trampoline.getDeclaredMethods()) {
                final List<Annotation> annotations = hookAnnotations(hook);
                if (annotations.isEmpty()) {
                    continue;
                }
                assertEquals(1, annotations.size(), "one hook annotation on " + hook);
                assertTrue(Modifier.isPublic(hook.getModifiers()) && Modifier.isStatic(hook.getModifiers()), hook.toString());

                final Annotation annotation = annotations.get(0);
                for (String target : targets(annotation)) {
                    final Method previous = hooked.put(annotation.annotationType().getSimpleName() + ' ' + target, hook);
                    assertNull(previous, target + " hooked by " + hook + " and " + previous);
                    if (isRestricted(annotation)) {
                        continue;
                    }
                    final Executable method = jdkMethod(target);
                    if (method == null) {
                        if (isJdkClass(target) && !FIRST_COMMIT_HOOKS_ON_OTHER_JDKS.contains(target)) {
                            missing.add(target + " (" + trampoline.getSimpleName() + ')');
                        }
                        continue;
                    }
                    assertEquals(passedParameters(annotation, method), hook.getParameterCount(), hook + " for " + target);
                    checked++;
                }
            }
        }
        assertEquals(List.of(), missing, "hooked methods that this JDK does not have");
        assertTrue(checked > 200, "hooks on JDK methods checked: " + checked);
    }

    @Test
    void compiledImplementationsAreConcreteSubclassesOfTheirTrampolines() throws Exception {
        int compiled = 0;
        for (String[] pair : IMPLEMENTATIONS) {
            final Class<?> trampoline = Class.forName("valvirel.core.trampolines." + pair[0]);
            final Class<?> implementation;
            try {
                implementation = Class.forName(pair[1], false, getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                continue; // not compiled yet: it needs classes of other areas
            }
            compiled++;
            assertTrue(trampoline.isAssignableFrom(implementation), pair[1]);
            assertFalse(Modifier.isAbstract(implementation.getModifiers()), pair[1]);
            for (Method method : trampoline.getDeclaredMethods()) {
                if (Modifier.isAbstract(method.getModifiers())) {
                    assertFalse(Modifier.isAbstract(overriding(implementation, method).getModifiers()), method.toString());
                }
            }
        }
        assumeTrue(compiled > 0, "no implementation compiles yet");
    }

    /** The method that the implementation runs for the trampoline's method. */
    private static Method overriding(Class<?> implementation, Method method) throws NoSuchMethodException {
        for (Class<?> c = implementation; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // declared higher up
            }
        }
        throw new NoSuchMethodException(method.toString());
    }

    private static List<Class<?>> trampolines() throws Exception {
        final File directory = new File(BootstrapTrampoline.class.getResource("BootstrapTrampoline.class").toURI()).getParentFile();
        final List<Class<?>> classes = new ArrayList<>();
        for (String name : directory.list()) {
            if (name.endsWith(".class")) {
                final Class<?> type = Class.forName("valvirel.core.trampolines." + name.substring(0, name.length() - ".class".length()));
                if (!type.getSimpleName().startsWith("TrampolineInitializer")) {
                    classes.add(type);
                }
            }
        }
        assertTrue(classes.size() > 25, classes.toString());
        return classes;
    }

    private static List<Annotation> hookAnnotations(Method method) {
        final List<Annotation> found = new ArrayList<>();
        for (Annotation annotation : method.getDeclaredAnnotations()) {
            if (annotation instanceof InvokeHookFor || annotation instanceof CallerHookFor || annotation instanceof MethodHookFor
                    || annotation instanceof EnterHookFor || annotation instanceof ExitHookFor) {
                found.add(annotation);
            }
        }
        return found;
    }

    private static List<String> targets(Annotation annotation) {
        final List<String> targets = new ArrayList<>();
        if (annotation instanceof InvokeHookFor) {
            targets.add(((InvokeHookFor) annotation).method());
            targets.addAll(List.of(((InvokeHookFor) annotation).methods()));
        } else if (annotation instanceof CallerHookFor) {
            targets.add(((CallerHookFor) annotation).method());
        } else if (annotation instanceof MethodHookFor) {
            targets.add(((MethodHookFor) annotation).method());
        } else if (annotation instanceof EnterHookFor) {
            targets.add(((EnterHookFor) annotation).method());
        } else {
            targets.add(((ExitHookFor) annotation).method());
        }
        return targets;
    }

    /** Hooks restricted to other platforms or JREs may name methods this JDK does not have. */
    private static boolean isRestricted(Annotation annotation) {
        if (annotation instanceof InvokeHookFor) {
            return ((InvokeHookFor) annotation).os().length > 0 || ((InvokeHookFor) annotation).jre().length > 0;
        } else if (annotation instanceof CallerHookFor) {
            return ((CallerHookFor) annotation).os().length > 0 || ((CallerHookFor) annotation).jre().length > 0;
        } else if (annotation instanceof MethodHookFor) {
            return ((MethodHookFor) annotation).os().length > 0 || ((MethodHookFor) annotation).jre().length > 0;
        } else if (annotation instanceof EnterHookFor) {
            return ((EnterHookFor) annotation).os().length > 0 || ((EnterHookFor) annotation).jre().length > 0;
        }
        return ((ExitHookFor) annotation).os().length > 0 || ((ExitHookFor) annotation).jre().length > 0;
    }

    /**
     * The parameters the recompiler passes to a hook: an invoke hook takes the receiver and the arguments of the call,
     * the other hooks the object's tag, the receiver (or class) and the arguments, an exit hook the result too.
     */
    private static int passedParameters(Annotation annotation, Executable method) {
        final int arguments = method.getParameterCount();
        if (annotation instanceof InvokeHookFor || annotation instanceof CallerHookFor) {
            return arguments + (Modifier.isStatic(method.getModifiers()) ? 0 : 1);
        }
        if (annotation instanceof ExitHookFor && method instanceof Method && ((Method) method).getReturnType() != void.class) {
            return arguments + 3;
        }
        return arguments + 2;
    }

    private static boolean isJdkClass(String target) {
        try {
            Class.forName(target.substring(0, target.indexOf('.')).replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return target.startsWith("java/");
        }
    }

    /** The method or constructor of this JDK that owner/Class.name(descriptor) names, null if it is not here. */
    private static Executable jdkMethod(String target) {
        final int dot = target.indexOf('.');
        final int paren = target.indexOf('(');
        final Class<?> owner;
        try {
            owner = Class.forName(target.substring(0, dot).replace('/', '.'), false, ClassLoader.getPlatformClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        final String name = target.substring(dot + 1, paren);
        final String descriptor = target.substring(paren);
        if (name.equals("<init>")) {
            for (Constructor<?> constructor : owner.getDeclaredConstructors()) {
                if (descriptor.equals(descriptorOf(constructor))) {
                    return constructor;
                }
            }
            return null;
        }
        return inheritedMethod(owner, name, descriptor);
    }

    /** A call on a class or interface reaches the methods it inherits too. */
    private static Method inheritedMethod(Class<?> owner, String name, String descriptor) {
        if (owner == null) {
            return null;
        }
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && descriptor.equals(descriptorOf(method))) {
                return method;
            }
        }
        Method found = inheritedMethod(owner.getSuperclass(), name, descriptor);
        for (Class<?> implemented : owner.getInterfaces()) {
            found = found != null ? found : inheritedMethod(implemented, name, descriptor);
        }
        return found;
    }

    private static String descriptorOf(Executable executable) {
        final StringBuilder descriptor = new StringBuilder("(");
        for (Class<?> type : executable.getParameterTypes()) {
            descriptor.append(type.descriptorString());
        }
        descriptor.append(')');
        descriptor.append(executable instanceof Method ? ((Method) executable).getReturnType().descriptorString() : "V");
        return descriptor.toString();
    }
}
