package valvirel.core.patch.cg;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/** Compiles a one-class source in memory and defines class files in a fresh (verifying) class loader. */
final class TestClassFiles {

    static byte[] compile(String className, String source, String... options) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        ByteArrayOutputStream classFile = new ByteArrayOutputStream();
        JavaFileManager files = new ForwardingJavaFileManager<JavaFileManager>(javac.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("mem:///" + name + ".class"), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return classFile;
                    }
                };
            }
        };
        JavaFileObject unit = new SimpleJavaFileObject(URI.create("mem:///" + className + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        List<String> allOptions = Arrays.asList(options);
        if (!javac.getTask(null, files, null, allOptions, null, List.of(unit)).call()) {
            throw new AssertionError("fixture does not compile: " + className);
        }
        return classFile.toByteArray();
    }

    static Class<?> define(String className, byte[] classFile) {
        return new ClassLoader(null) {
            Class<?> define() {
                return defineClass(className, classFile, 0, classFile.length);
            }
        }.define();
    }

    static Object call(Class<?> type, String method) throws Exception {
        return type.getMethod(method).invoke(type.getConstructor().newInstance());
    }

    private TestClassFiles() {
    }
}
