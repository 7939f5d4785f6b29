package valvirel.core.utils;

import valvirel.core.env.JREInfo;
import valvirel.core.env.ModuleSupport;
import valvirel.core.logging.BuiltInSelfTest;

/// <summary>
/// Root class for field/method/constructor access through the Reflection API.
/// </summary>
public abstract class TypeAccess {

    /**
     * Read once at class initialization, since the host version does not change.
     */
    private static final boolean JAVA9_PLUS;

    static {
        JAVA9_PLUS = JREInfo.getHostInfo().isJava9Plus();
    }
    
    final protected BuiltInSelfTest bistType;
    final protected ClassLoader classLoader;
    final protected String symbol;


    /// <summary>
    /// Ctr using the class loader of the calling class.
    /// </summary>
    protected TypeAccess(BuiltInSelfTest bistType, String symbol) {

        failIfNull(bistType);
        failIfNull(symbol);

        this.bistType = bistType;
        // The loader comes from the first non-TypeAccess class on the stack, so a subclass
        // constructor does not pick its own loader.
        this.classLoader = getCallerClassLoader();
        this.symbol = symbol;
    }

    /// <summary>
    /// Ctr with the explicit <b>classLoader</b> field initializer.
    protected TypeAccess(BuiltInSelfTest bistType, ClassLoader classLoader, String symbol) {

        failIfNull(bistType);
        failIfNull(symbol);

        this.bistType = bistType;
        this.classLoader = classLoader;
        this.symbol = symbol;
    }

    public abstract boolean isSupported();

    /// <summary>
    /// Internal helper that reports a self-test failure for a null argument.
    /// </summary>
    private static final void failIfNull(Object arg) {
        if (arg == null) BuiltInSelfTest.REFLECTION.fail("Invalid 'null' argument");
    }

    final String getFieldNameFromSymbol(String symbol) {
        return DescriptorVerifier.getFieldName(symbol);
    }

    final String getMethodNameFromSymbol(String symbol) {
        return DescriptorVerifier.getMethodName(symbol);
    }

    final String getMethodDescriptorFromSymbol(String symbol) {
        return DescriptorVerifier.getMethodDescriptor(symbol);
    }

    final String getClassNameFromSymbol(String symbol) {
        return DescriptorVerifier.getClassName(symbol);
    }

    /// <summary>
    /// Gets the caller's class loader, or <i>null</i> for the bootstrap class loader.
    /// </summary>
    ClassLoader getCallerClassLoader() {
        // The bootstrap loader is represented by null, so callers must accept a null loader.
        return getCallerClass().getClassLoader();
    }

    /// <summary>
    /// Gets the first class on the call stack that is not a <b>TypeAccess</b> subclass.
    /// </summary>
    protected static final Class<?> getCallerClass() {

        for (Class<?> c : ReflectionUtils.getCallerClasses()) {
            // isAssignableFrom skips TypeAccess and every subclass of it, however deeply nested.
            if (!TypeAccess.class.isAssignableFrom(c)) return c;
        }
        // Reached only when every frame on the stack is a TypeAccess class.
        throw BuiltInSelfTest.REFLECTION.failWithThrow("Unknown caller class");
    }

    /// <summary>
    /// Gets the <b>Class</b> object for the Class symbolized by <b>className</b>, without initializing it.
    /// <para>
    /// The given <b>className</b> string can be in '/' or '.' form.
    /// </para>
    /// On Java 9+ the package of the found class is opened.
    /// </summary>
    protected static final Class<?> getClass(ClassLoader classLoader, String className) {
        Class<?> c = getClassImpl(classLoader, className);

        // The package is opened only for a class that was found, and only on Java 9+.
        if (c != null && JAVA9_PLUS) {
            ModuleSupport.addOpensForClass(c);
        }
        return c;
    }

    private static final Class<?> getClassImpl(ClassLoader classLoader, String className) {
        failIfNull(className);

        // Converts potential class name descriptor.
        className = className.replace('/', '.');

        try {
            // initialize=false, so looking up a class never runs its static initializer.
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {

            // try using the EXT or PLATFORM class loader
            if (classLoader == null) try {
                return Class.forName(className, false, ClassLoaderUtils.getExtOrPlatformLoader());
            } catch (ClassNotFoundException e2) {
                // not found there either
            }

            // Returns null when the class is not found, rather than throwing, so callers must
            // check for null.
            return null;
        } catch (Exception e) {

            // Any other failure, such as a linkage or security problem, is reported as a
            // class-loading self-test failure.
            throw BuiltInSelfTest.CLASSLOADING.failWithThrow(e);
        }
    }
}
