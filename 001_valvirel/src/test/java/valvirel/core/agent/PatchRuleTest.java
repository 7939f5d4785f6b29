package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.patch.ArmrPatch;
import valvirel.core.CoreJar;
import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.armr.ArmrText;
import valvirel.core.armr.patch.CodeBlockLogger;
import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.PatchBackend;
import valvirel.core.armr.patch.PatchRuleConsumerFactory;
import valvirel.core.armr.patch.PatchTrampolineImpl;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.ArmrCodeBlockCompiler;
import valvirel.core.env.BootCheck;
import valvirel.core.env.JREInfo;
import valvirel.core.env.JavacCompilerLoader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistryTest;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.utils.ClassMatcherBySlashName;

/**
 * Patch rules read from ARMR text, applied by PatchBackend and the recompiler as RaspInitialization wires them, to a
 * class the application loads after them.
 */
class PatchRuleTest {
    static final List<String> EVENTS = new ArrayList<>();

    private static final String GREETER = "package app; public class Greeter {"
            + " public static int answer() { return 41; }"
            + " public static String greet() { return \"hello\"; }"
            + " public static String twice() { return greet() + greet(); }"
            + " public static long count() { return 7L; }"
            + " public static String loader() { return \"unpatched\"; } }";

    private static final String RULES = patch("answer", "answer()I\"", "exit()", "frame.returnInt(42);")
            + patch("wrong checksum", "greet()Ljava/lang/String;\", checksums: [\"0000\"]", "exit()",
                    "frame.returnString(\"patched\");")
            + patch("third call", "twice()Ljava/lang/String;\"",
                    "callreturn(\"app/Greeter.greet()Ljava/lang/String;\", occurrences: [3])",
                    "frame.returnString(\"patched\");")
            + patch("broken", "count()J\"", "exit()", "frame.returnLong(fortyTwo);")
            + patch("own loader", "loader()Ljava/lang/String;\"", "exit()", "try { frame.returnString("
                    + "getClass().getClassLoader().loadClass(getClass().getName()) == getClass() ? \"same\" : \"other\"); }"
                    + " catch (ClassNotFoundException e) { frame.returnString(e.toString()); }");

    @TempDir
    static Path dir;
    static Class<?> greeter;

    private static String patch(String name, String function, String location, String code) {
        return "  patch(\"" + name + "\"):\n    function(\"app/Greeter." + function + ")\n    " + location
                + "\n    code(language: java):\n      public void patch(JavaFrame frame) { " + code + " }\n"
                + "    endcode\n  endpatch\n";
    }

    /** Code blocks compile against the core's jar, as the agent has it: the test's core classes, jarred. */
    private static void coreJar() throws Exception {
        final Path classes = Path.of(CoreJar.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final Path jar = dir.resolve("core.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
        }
        final Field jarFile = CoreJar.class.getDeclaredField("jarFile");
        jarFile.setAccessible(true);
        jarFile.set(null, jar.toFile());
    }

    @BeforeAll
    static void patchRulesAsTheStartAppliesThem() throws Exception {
        HookRegistryTest.configureLogging();
        coreJar();
        AgentInitializationSteps.installAccessImpls();
        new PatchTrampolineImpl();
        CodeBlockTrampoline.inject(CodeBlockLogger.NOOP);
        JavacCompilerLoader.loadJavaCompiler(dir.toFile(), null, ArmrCodeBlockCompiler.SYSTEM_COMPILER);

        final ClassFileTransformer[] transformer = new ClassFileTransformer[1];
        final Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(
                PatchRuleTest.class.getClassLoader(), new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addTransformer": transformer[0] = (ClassFileTransformer) args[0]; return null;
                        case "isRedefineClassesSupported": return true;
                        case "getAllLoadedClasses": return new Class<?>[0];
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        final AgentClassChecker agentClassChecker = new AgentClassChecker(new AgentClassLoaderChecker(null));
        final AgentRecompiler recompiler = new AgentRecompiler(false, instrumentation, false,
                SkipClassRecompilation.make(new String[0]), 49150, ClassVersionVerifier.make(true), ClassToDisk.configure(""),
                new DefaultClassInformationService(instrumentation, agentClassChecker),
                FixedOptionValue.make("debug.VerboseClassLoading", OptionSource.DEFAULT, new String[0]),
                new ClassTransformationCondition(new ClassMatcherBySlashName(String.class), agentClassChecker),
                new MethodConsumerFactory[] {new PatchRuleConsumerFactory(false)}, false);
        recompiler.start();

        final ArmrRuleEventService events = new ArmrRuleEventService() {
            @Override
            public void processEvent(ArmrRuleEvent event, boolean critical) {
                EVENTS.add(event.getArmrRule().getRuleName() + ": " + event.getEventType().getName() + " "
                        + event.getSystemExtensions());
            }
        };
        final BootCheck starting = new BootCheck() {
            @Override public boolean isBooted() { return false; }
            @Override public boolean isNotBooted() { return true; }
        };
        assertTrue(PatchBackend.applyRules(ArmrText.rules(ArmrPatch.class, RULES), events, recompiler,
                JREInfo.getHostInfo(), starting, PatchRuleTest.class.getClassLoader(),
                ArmrCodeBlockCompiler.SYSTEM_COMPILER, CodeBlockLogger.NOOP));

        final Path source = Files.writeString(dir.resolve("Greeter.java"), GREETER);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        final byte[] patched = transformer[0].transform(PatchRuleTest.class.getClassLoader(), "app/Greeter", null, null,
                Files.readAllBytes(dir.resolve("app/Greeter.class")));
        greeter = new ClassLoader(PatchRuleTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass("app.Greeter", patched, 0, patched.length);
            }
        }.define();
    }

    private static Object call(String name) throws Exception {
        return greeter.getMethod(name).invoke(null);
    }

    @Test
    void onlyThePatchWhoseChecksumAndOccurrenceMatchChangesItsMethod() throws Exception {
        assertEquals(42, call("answer"));
        assertEquals("hello", call("greet"));
        assertEquals("hellohello", call("twice"));
        assertEquals("same", call("loader"));

        String events = String.join("\n", EVENTS);
        assertTrue(events.contains("answer: Link Rule {outcome=success}"), events);
        assertTrue(events.contains("wrong checksum: Link Rule {msg=none of the configured checksums [\"0000\"] match"), events);
        assertTrue(events.contains("third call: Link Rule {msg=occurrences [3] exceed the maximum occurrence count 2, reason=skipped}"), events);
    }

    @Test
    void aCodeBlockThatDoesNotCompileIsReportedWithTheCompilersMessage() throws Exception {
        assertEquals(7L, call("count"));
        String events = String.join("\n", EVENTS);
        assertTrue(events.contains("broken: Link Rule {reason=\napp.Greeter:1: error: cannot find symbol\n"), events);
        assertTrue(events.contains("  symbol:   variable fortyTwo\n"), events);
    }
}
