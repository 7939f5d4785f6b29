/*
 * Resolves a method or constructor, named either by a JVM-style symbol or by a class plus a member
 * string, into a JavaMethod that reports whether it is supported and can be invoked. Both load
 * overloads reject null input, agent-package classes and the string-builder classes by returning
 * the shared NO_ACCESS object. Otherwise they consult CachedMembers, build a ConstructorImpl for
 * an <init> member and a MethodImpl for anything else, then save it, so a repeated key yields the
 * same instance. Each impl delegates to a MethodAccess or ConstructorAccess whose class loader is
 * fixed when the impl is built.
 */
package renlera.java;

import java.util.ArrayList;
import java.util.Arrays;

import valvirel.core.Packages;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.ClassMatcher;
import valvirel.core.utils.ClassNameMatcher;
import valvirel.core.utils.ClassSlashName;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.JvmInternalNotation;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ReflectionUtils;

public abstract class JavaMethod {

    /**
     * This class is looked up by name rather than with a class literal, because it is not public.
     */
    private static final String JAVA_LANG_ABSTRACT_STRING_BUILDER = "java.lang.AbstractStringBuilder";

    /**
     * The static block fills both matchers once from the same array, so the Class-based and
     * name-based load paths exclude the same classes.
     */
    final static ClassMatcher TAINTED_CLASSES;
    final static ClassNameMatcher TAINTED_CLASS_NAMES;

    static {
        final ArrayList<Class<?>> taintedClasses = new ArrayList<>(Arrays.asList(String.class, StringBuffer.class, StringBuilder.class));

        // Passing false and a null loader asks the bootstrap loader without initializing the
        // class. A missing class is ignored, leaving the three public classes.
        try {
            // Added only if the runtime provides it
            taintedClasses.add(Class.forName(JAVA_LANG_ABSTRACT_STRING_BUILDER, false, null));
        } catch (ClassNotFoundException e) {}

        final Class<?>[] taintedClassesArray = taintedClasses.toArray(new Class<?>[0]);

        TAINTED_CLASSES      = new ClassMatcher(taintedClassesArray);
        TAINTED_CLASS_NAMES  = ClassNameMatcher.forClasses(taintedClassesArray);
    }

    /**
     * A single shared sentinel that is never cached. It is unsupported and answers every call with
     * null.
     */
    private static JavaMethod NO_ACCESS = new JavaMethod() {

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public Object call(Object $this, Object... args) {
            return null;
        }
    };

    /**
     * Keyed either by the full symbol or by class plus member, depending on which load overload
     * stored the entry.
     */
    private static CachedMembers<JavaMethod> cachedMethods = new CachedMembers<JavaMethod>();

    public static JavaMethod load(String methodSymbol) {
        if (methodSymbol == null)
            return NO_ACCESS;

        JvmInternalNotation.validateMethodSymbol(methodSymbol);

        final int classSlashNameDot = methodSymbol.indexOf('.');

        if (Packages.isAgentPackageInt(methodSymbol) || TAINTED_CLASS_NAMES.containsSlashName(methodSymbol.substring(0, classSlashNameDot)))
            return NO_ACCESS;

        JavaMethod javaMethod = cachedMethods.findMember(methodSymbol);

        if (javaMethod != null)
            return javaMethod;

        // A symbol containing .<init>( is a constructor, as in java/util/ArrayList.<init>()V.
        // Anything else becomes a method.
        javaMethod = methodSymbol.contains(".<init>(") ?
                new ConstructorImpl(methodSymbol) : new MethodImpl(methodSymbol);

        cachedMethods.saveMember(methodSymbol, javaMethod);

        return javaMethod;
    }

    /**
     * This overload checks the Class object itself instead of parsing a name. Here member is only
     * the part after the dot, so a leading <init>( marks a constructor.
     */
    public static JavaMethod load(Class<?> clazz, String member) {
        if (clazz == null || member == null
                || Packages.isAgentPackageInt(clazz.getName())
                || TAINTED_CLASSES.contains(clazz))
            return NO_ACCESS;

        JavaMethod javaMethod = cachedMethods.findMember(clazz, member);

        if (javaMethod != null)
            return javaMethod;

        javaMethod = member.startsWith("<init>(") ?
                new ConstructorImpl(clazz, member) : new MethodImpl(clazz, member);

        cachedMethods.saveMember(clazz, member, javaMethod);

        return javaMethod;
    }

    private static class MethodImpl extends JavaMethod {

        private final MethodAccess<?> access;

        /**
         * With no Class available, the loader comes from getClassLoader at the moment the first
         * load for this symbol builds the impl. The cached instance keeps that loader for all
         * later callers.
         */
        private MethodImpl(String member) {
            this.access = new MethodAccess<Object>(BuiltInSelfTest.ARMR,
                    getClassLoader(), member);
        }

        private MethodImpl(Class<?> clazz, String member) {
            this.access = new MethodAccess<Object>(BuiltInSelfTest.ARMR,
                    clazz.getClassLoader(), ClassSlashName.convert(clazz) + "." + member);
        }

        @Override
        public boolean isSupported() {
            return access.isSupported();
        }

        @Override
        public Object call(Object $this, Object... args) {
            // An unsupported access returns null without invoking anything, so callers get null
            // both for a missing method and for a method that returns null.
            if (access.isSupported()) {
                return access.invoke($this, args);
            } else {
                return null;
            }
        }
    }

    private static class ConstructorImpl extends JavaMethod {

        private final ConstructorAccess<?> access;

        private ConstructorImpl(String member) {
            this.access = new ConstructorAccess<Object>(BuiltInSelfTest.ARMR,
                    getClassLoader(), member);
        }

        private ConstructorImpl(Class<?> clazz, String member) {
            this.access = new ConstructorAccess<Object>(BuiltInSelfTest.ARMR,
                    clazz.getClassLoader(), ClassSlashName.convert(clazz) + "." + member);
        }

        @Override
        public boolean isSupported() {
            return access.isSupported();
        }

        @Override
        public Object call(Object $this, Object... args) {
            // The $this argument is ignored, because a new instance is built from args alone.
            if (access.isSupported()) {
                return access.newInstance(args);
            } else {
                return null;
            }
        }
    }

    public abstract boolean isSupported();
    public abstract Object call(Object $this, Object... args);

    /**
     * Prefers the loader of the code block currently active in CodeBlockTrampoline. Only when that
     * is null does it use the loader of the class found at caller depth 2, and it returns null if
     * neither exists.
     */
    static ClassLoader getClassLoader() {
        ClassLoader currentCodeImplLoader = CodeBlockTrampoline.currentCodeImplLoader();
        if (currentCodeImplLoader == null) {
            Class<?> callerClass = ReflectionUtils.getCallerClass(2);
            if (callerClass != null) {
                return callerClass.getClassLoader();
            }
        }
        return currentCodeImplLoader;
    }
}
