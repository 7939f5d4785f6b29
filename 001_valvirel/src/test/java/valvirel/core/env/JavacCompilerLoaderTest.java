package valvirel.core.env;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.otel.OpenTelemetry;

class JavacCompilerLoaderTest {

    @BeforeAll
    static void telemetryAsTheAgentStartsIt() {
        OpenTelemetry.initialize(null); // a compiler that cannot be loaded is counted in the metrics
    }

    private static final String AGENT_JAVAC = "package com.sun.tools.javac.api;\n"
            + "public class JavacTool {\n"
            + "  public static javax.tools.JavaCompiler create() {\n"
            + "    return (javax.tools.JavaCompiler) java.lang.reflect.Proxy.newProxyInstance(JavacTool.class.getClassLoader(),\n"
            + "        new Class<?>[] {javax.tools.JavaCompiler.class}, (p, m, a) -> \"agent javac\");\n"
            + "  }\n"
            + "}\n";

    /** Writes a stand-in agent compiler jar whose compiler answers every call with "agent javac". */
    private static void writeAgentCompiler(File home) throws Exception {
        File source = new File(home, "src/com/sun/tools/javac/api/JavacTool.java");
        source.getParentFile().mkdirs();
        Files.writeString(source.toPath(), AGENT_JAVAC);
        File classes = new File(home, "classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--patch-module",
                "jdk.compiler=" + new File(home, "src"), "-d", classes.getPath(), source.getPath()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(home, "compiler-17.jar")))) {
            jar.putNextEntry(new JarEntry("com/sun/tools/javac/api/JavacTool.class"));
            jar.write(Files.readAllBytes(new File(classes, "com/sun/tools/javac/api/JavacTool.class").toPath()));
        }
    }

    @Test
    void agentCompilerComesFromTheAgentHomeUnlessTheSystemCompilerIsAskedFor(@TempDir File home) throws Exception {
        writeAgentCompiler(home);
        JavacCompilerLoader.loadJavaCompiler(home, null, ArmrCodeBlockCompiler.COMPILER_17);
        assertEquals("agent javac", JavacCompilerLoader.getJavaCompiler().toString());

        JavacCompilerLoader.loadJavaCompiler(home, null, ArmrCodeBlockCompiler.SYSTEM_COMPILER);
        assertSame(ToolProvider.getSystemJavaCompiler().getClass(), JavacCompilerLoader.getJavaCompiler().getClass());
    }

    @Test
    void jdkCompilerServesWhenTheAgentHomeHoldsNoUsableCompiler(@TempDir File home) throws Exception {
        Class<? extends JavaCompiler> jdkCompiler = ToolProvider.getSystemJavaCompiler().getClass();
        JavacCompilerLoader.loadJavaCompiler(home, null, ArmrCodeBlockCompiler.COMPILER_17);
        assertSame(jdkCompiler, JavacCompilerLoader.getJavaCompiler().getClass());

        Files.write(new File(home, "compiler-17.jar").toPath(), new byte[] {'n', 'o'});
        JavacCompilerLoader.loadJavaCompiler(home, null, ArmrCodeBlockCompiler.COMPILER_17);
        assertSame(jdkCompiler, JavacCompilerLoader.getJavaCompiler().getClass());
    }
}
