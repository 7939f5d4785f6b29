package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.ai.logging.Logging;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.HookRegistryTest;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.trampolines.TestStatementTrampoline;
import valvirel.core.utils.ClassMatcherBySlashName;

class AgentRecompilerTest {

    private static final String PROBE = "package app; public class Probe {"
            + " public static boolean run(java.sql.Statement s) throws Exception { return s.execute(\"select 1\"); }"
            + " public static boolean helper() { return false; }"
            + " public static boolean self() { return helper(); } }"
            + " class Other { static boolean call() { return Probe.helper(); } }";

    @TempDir
    Path dir;

    @BeforeAll
    static void configureLogging() {
        HookRegistryTest.configureLogging();
    }

    /** The transformer AgentRecompiler registers, set up as RaspInitialization sets it up. */
    private ClassFileTransformer transformer(boolean isDebug, String... skip) {
        List<ClassFileTransformer> added = new ArrayList<>();
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Instrumentation.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addTransformer": added.add((ClassFileTransformer) args[0]); return null;
                        case "isRedefineClassesSupported": return true;
                        case "getAllLoadedClasses": return new Class<?>[0];
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        AgentClassChecker agentClassChecker = new AgentClassChecker(new AgentClassLoaderChecker(null));
        HookRegistry hookRegistry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        hookRegistry.addTrampolineHooks(TestStatementTrampoline.class);
        new AgentRecompiler(isDebug, inst, false, SkipClassRecompilation.make(skip), 49150,
                ClassVersionVerifier.make(true), ClassToDisk.configure(""),
                new DefaultClassInformationService(inst, agentClassChecker),
                FixedOptionValue.make("debug.VerboseClassLoading", OptionSource.DEFAULT, new String[0]),
                new ClassTransformationCondition(new ClassMatcherBySlashName(String.class), agentClassChecker),
                new MethodConsumerFactory[] { new InvokeHookConsumerFactory(hookRegistry) }, false).start();
        assertEquals(1, added.size());
        return added.get(0);
    }

    private byte[] compile(String source, String className) throws Exception {
        Path file = Files.writeString(dir.resolve("Probe.java"), source);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), file.toString()));
        return Files.readAllBytes(dir.resolve(className + ".class"));
    }

    @Test
    void callToHookedMethodIsRedirectedToTheTrampolineInTheVerifiedClass() throws Exception {
        byte[] rewritten = transformer(false).transform(getClass().getClassLoader(), "app/Probe", null, null, compile(PROBE, "app/Probe"));
        assertNotNull(rewritten);

        List<String> seen = new ArrayList<>();
        TestStatementTrampoline.impl = (statement, sql) -> seen.add(sql);
        Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Statement.class }, (proxy, method, args) -> false);
        Class<?> probe = new DefiningLoader().define("app.Probe", rewritten);
        assertEquals(true, probe.getMethod("run", Statement.class).invoke(null, statement));
        assertEquals(List.of("select 1"), seen);
    }

    @Test
    void callsFromTheHookedClassItselfAreNotRedirectedByAHookThatDoesNotApplyToSelf() throws Exception {
        ClassFileTransformer transformer = transformer(false);
        ClassLoader loader = getClass().getClassLoader();
        byte[] probe = transformer.transform(loader, "app/Probe", null, null, compile(PROBE, "app/Probe"));
        byte[] other = transformer.transform(loader, "app/Other", null, null, Files.readAllBytes(dir.resolve("app/Other.class")));

        DefiningLoader defining = new DefiningLoader();
        assertEquals(false, defining.define("app.Probe", probe).getMethod("self").invoke(null));
        Method call = defining.define("app.Other", other).getDeclaredMethod("call");
        call.setAccessible(true);
        assertEquals(true, call.invoke(null));
    }

    private final class DefiningLoader extends ClassLoader {
        DefiningLoader() {
            super(AgentRecompilerTest.class.getClassLoader());
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    @Test
    void excludedClassesAreLeftAsTheyWere() throws Exception {
        byte[] probe = compile(PROBE, "app/Probe");
        ClassLoader loader = getClass().getClassLoader();
        assertNull(transformer(false, "app.").transform(loader, "app/Probe", null, null, probe));
        assertNull(transformer(false).transform(loader, "valvirel/Probe", null, null, compile(PROBE.replace("package app;", "package valvirel;"), "valvirel/Probe")));
    }

    @Test
    void classTheRecompilerCannotHandleIsLoadedUnchangedWithItsMessage() throws Exception {
        // the redirected call grows the method past the 64 KiB the class file format allows
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "app/Big", null, "java/lang/Object", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "run", "(Ljava/sql/Statement;)Z", null, null);
        mv.visitCode();
        for (int i = 0; i < 65525; i++) {
            mv.visitInsn(Opcodes.NOP);
        }
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitLdcInsn("x");
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/sql/Statement", "execute", "(Ljava/lang/String;)Z", true);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();

        List<String> warnings = new ArrayList<>();
        ConsoleLogger.setRemotePeer(new Logging() {
            @Override public void severe(String details) { }
            @Override public void warning(String details) { warnings.add(details); }
            @Override public void info(String details) { }
        });
        assertNull(transformer(true).transform(getClass().getClassLoader(), "app/Big", null, null, cw.toByteArray()));
        assertEquals(List.of("error recompiling classfile 'app/Big'"), warnings);
    }
}
