package valvirel.core.env;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import valvirel.core.Messages;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;

/**
 * Loads the Java compiler that compiles the code blocks of ARMR patch rules: the agent compiler (a javac build for the
 * running Java version, {@link ArmrCodeBlockCompiler#getJarName()} in the agent home) or, when the option
 * {@code UseSystemCompiler} asks for it or the agent home holds no agent compiler, the compiler of the JDK that runs
 * the application.
 */
public final class JavacCompilerLoader {

    private static final String JAVAC_TOOL = "com.sun.tools.javac.api.JavacTool";

    private static volatile JavaCompiler javaCompiler;

    private JavacCompilerLoader() {
    }

    /**
     * @param agentHome       the agent home, where the agent compilers are
     * @param instrumentation the agent's instrumentation (not needed to load the compilers)
     * @param compiler        the compiler that {@code UseSystemCompiler} and the Java version select
     */
    public static void loadJavaCompiler(File agentHome, Instrumentation instrumentation, ArmrCodeBlockCompiler compiler) {
        if (compiler == ArmrCodeBlockCompiler.SYSTEM_COMPILER) {
            javaCompiler = ToolProvider.getSystemJavaCompiler();
            if (javaCompiler != null) {
                ConsoleLogger.getInstance().warning(Messages.COMPILER_RECOMENDATION);
                return;
            }
            ConsoleLogger.getInstance().warning(Messages.SYSTEM_COMPILER_NOT_FOUND);
            compiler = ArmrCodeBlockCompiler.getArmrCodeBlockCompiler(false);
        }

        final File jar = new File(agentHome, compiler.getJarName());
        if (compiler != ArmrCodeBlockCompiler.SYSTEM_COMPILER && jar.isFile()) {
            javaCompiler = loadAgentCompiler(jar);
        }
        if (javaCompiler == null) {
            javaCompiler = ToolProvider.getSystemJavaCompiler();
            if (javaCompiler != null) {
                ConsoleLogger.getInstance().info(Messages.COMPILER_RECOMENDATION);
            }
        }
    }

    /**
     * @return the compiler {@link #loadJavaCompiler} loaded; if it has not run, the JDK's compiler; {@code null} when
     *         there is none
     */
    public static JavaCompiler getJavaCompiler() {
        JavaCompiler compiler = javaCompiler;
        if (compiler == null) {
            compiler = javaCompiler = ToolProvider.getSystemJavaCompiler();
        }
        return compiler;
    }

    private static JavaCompiler loadAgentCompiler(File jar) {
        try {
            final ClassLoader loader = new CompilerClassLoader(jar, JavaCompiler.class.getClassLoader());
            return (JavaCompiler) loader.loadClass(JAVAC_TOOL).getMethod("create").invoke(null);
        } catch (Exception | LinkageError e) {
            BuiltInSelfTest.RECOMPILER.failIfEnabled(e);
            return null;
        }
    }

    /**
     * Loads javac from the agent compiler jar before asking its parent: from Java 9 on, the parent would find javac's
     * packages in the JDK's own {@code jdk.compiler} module. The Java API ({@code java.*}, {@code javax.*}, among them
     * {@code javax.tools}) stays the parent's, so the compiler is a {@link JavaCompiler} of the agent's.
     */
    private static final class CompilerClassLoader extends URLClassLoader {

        CompilerClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
            super(new URL[] {jar.toURI().toURL()}, parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.startsWith("java.") || name.startsWith("javax.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException e) {
                        return super.loadClass(name, resolve);
                    }
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
