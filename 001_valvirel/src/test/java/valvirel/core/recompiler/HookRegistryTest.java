package valvirel.core.recompiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.CoreJar;
import valvirel.core.ai.logging.Logging;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.logging.VMLog;
import valvirel.core.trampolines.RegistryTestTrampolines;
import valvirel.otel.OpenTelemetry;

public class HookRegistryTest {

    @TempDir
    Path dir;

    /** As RaspInitialization does before it sets up the recompiler. */
    @BeforeAll
    public static void configureLogging() {
        VMLog.configureInstance("", 0, new String[0]);
        OpenTelemetry.initialize(null);
    }

    private static HookRegistry registry(Class<?> trampoline) {
        HookRegistry registry = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        registry.addTrampolineHooks(trampoline);
        return registry;
    }

    @Test
    void eachHookForAnnotationRegistersItsHookUnderTheTargetClassOnItsPlatforms() {
        HookRegistry registry = registry(RegistryTestTrampolines.Hooks.class);

        InvokeHookInfo invoke = registry.getInvokeHook("app/Target");
        assertSame(invoke, registry.getInvokeHook("app.Target"));
        assertEquals("run", invoke.onInvoke(new MemberInfo("run", "(I)I"), "app/Caller").getHookMethod());
        assertEquals("run", invoke.onInvoke(new MemberInfo("walk", "(I)I"), "app/Caller").getHookMethod());
        assertNull(invoke.onInvoke(new MemberInfo("skip", "()V"), "app/Caller"));
        assertNotNull(registry.getCallerHook("app/Target"));

        MethodHookInfo method = registry.getMethodHook("app/Target");
        assertEquals("open", method.onEnter(new MemberInfo("open", "(Ljava/lang/String;)V"), 0).getHookMethod());
        assertEquals("close", method.onExit(new MemberInfo("close", "()I"), 0).getHookMethod());
        assertEquals("read", method.onExecute(new MemberInfo("read", "()I"), 0).getHookMethod());
        assertNull(method.onExecute(new MemberInfo("close", "()I"), 0));
    }

    @Test
    void classIsRecompiledForTheMethodHooksOfAnInterfaceItImplements() throws Exception {
        MethodHookConsumerFactory factory = new MethodHookConsumerFactory(registry(RegistryTestTrampolines.Hooks.class), null);
        assertTrue(factory.shouldProcess(new ClassFileInfo(Thread.class.getResourceAsStream("Thread.class").readAllBytes())));
        assertFalse(factory.shouldProcess(new ClassFileInfo(Object.class.getResourceAsStream("Object.class").readAllBytes())));
    }

    @Test
    void duplicateOrIllegalHookForAnnotationIsReportedAndStopsTheVM() throws Exception {
        assertReported("Duplicate", "Duplicate HookFor annotation on 'public static int "
                + RegistryTestTrampolines.Duplicate.class.getName() + ".both(");
        assertReported("Illegal", "Illegal HookFor annotation on 'public int "
                + RegistryTestTrampolines.Illegal.class.getName() + ".run(");
    }

    /**
     * Registers the trampoline in a VM of its own, as the agent runs the core (from a jar, which the report names):
     * the Built-In-Self-Test failure ends that VM.
     */
    private void assertReported(String trampoline, String message) throws Exception {
        Path coreJar = dir.resolve("core.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(coreJar), new Manifest())) {
            String coreJarClass = CoreJar.class.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(coreJarClass));
            jar.write(CoreJar.class.getClassLoader().getResourceAsStream(coreJarClass).readAllBytes());
        }
        Process vm = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", coreJar + File.pathSeparator + System.getProperty("java.class.path"), Register.class.getName(),
                RegistryTestTrampolines.class.getName() + "$" + trampoline).redirectErrorStream(true).start();
        String output = new String(vm.getInputStream().readAllBytes());
        assertTrue(vm.waitFor(60, TimeUnit.SECONDS));
        assertEquals(255, vm.exitValue(), output);
        assertTrue(output.contains(message), output);
    }

    public static final class Register {
        public static void main(String[] args) throws Exception {
            configureLogging();
            ConsoleLogger.setRemotePeer(new Logging() {
                @Override public void severe(String details) { System.err.println(details); }
                @Override public void warning(String details) { }
                @Override public void info(String details) { }
            });
            registry(Class.forName(args[0]));
        }
    }
}
