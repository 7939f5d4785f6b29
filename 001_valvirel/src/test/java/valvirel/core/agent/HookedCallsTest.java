package valvirel.core.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.env.AgentClassChecker;
import valvirel.core.env.AgentClassLoaderChecker;
import valvirel.core.env.JREInfo;
import valvirel.core.env.OSInfo;
import valvirel.core.file.FileConstructorConsumerFactory;
import valvirel.core.recompiler.ClassVersionVerifier;
import valvirel.core.recompiler.DefaultClassInformationService;
import valvirel.core.recompiler.HookRegistry;
import valvirel.core.recompiler.HookRegistryTest;
import valvirel.core.recompiler.InvokeHookConsumerFactory;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.SkipClassRecompilation;
import valvirel.core.recompiler.logging.ClassToDisk;
import valvirel.core.trampolines.DNSLookupTrampoline;
import valvirel.core.trampolines.DNSLookupTrampolineSPI;
import valvirel.core.trampolines.FileTrampoline;
import valvirel.core.trampolines.XmlParserTrampoline;
import valvirel.core.utils.ClassMatcherBySlashName;

/**
 * A class the application loads, rewritten by the recompiler as RaspInitialization sets it up, has its calls that open
 * a file, run a process, resolve a name or parse XML reach the trampolines' implementations.
 */
class HookedCallsTest {
    static final List<String> EVENTS = new ArrayList<>();
    static ClassFileTransformer transformer;

    /** The application's code, compiled for the test. */
    private static final String PROBE = "package app; public class Probe {"
            + " public static void read(String p) throws Exception { new java.io.FileInputStream(p).close(); }"
            + " public static void write(java.io.File f) throws Exception { new java.io.RandomAccessFile(f, \"rw\").close(); }"
            + " public static Process exec(String c) throws Exception { return Runtime.getRuntime().exec(c); }"
            + " public static Object resolve(String h) throws Exception { return java.net.InetAddress.getByName(h); }"
            + " public static Object parse(java.io.InputStream in) throws Exception {"
            + "  return javax.xml.stream.XMLInputFactory.newFactory().createXMLStreamReader(in); } }";

    @TempDir
    static Path dir;
    static Class<?> probe;

    static final class FileAccess extends FileTrampoline {
        @Override protected String[] toCommandArray(String command) { return command.split(" "); }
        @Override protected boolean pathTraversalEvent(File f) { return true; }
        @Override protected Object findResourceImpl(ClassLoader classLoader, String name) { return null; }
        @Override protected Object findResourcesImpl(ClassLoader classLoader, String name) { return null; }
        @Override protected boolean readEvent(File f) { EVENTS.add("read " + f.getName()); return !f.getName().equals("denied"); }
        @Override protected boolean writeEvent(File f) { EVENTS.add("write " + f.getName()); return false; }
        @Override protected boolean execEvent(String[] cmdarray, String[] env, File file) { EVENTS.add("exec " + cmdarray[0]); return false; }
        @Override protected boolean execEvent(File f) { return true; }
        @Override protected boolean execEvent(ProcessBuilder pb) { return true; }
        @Override protected boolean setWritableImpl(File f, boolean writable, boolean user) { return false; }
        @Override protected boolean setWritableImpl(File f, boolean writable) { return false; }
        @Override protected boolean setReadableImpl(File f, boolean readable, boolean user) { return false; }
        @Override protected boolean setReadableImpl(File f, boolean readable) { return false; }
        @Override protected boolean setExecutableImpl(File f, boolean executable, boolean user) { return false; }
        @Override protected boolean setExecutableImpl(File f, boolean executable) { return false; }
        @Override protected boolean canExecuteImpl(File file) { return false; }
        @Override protected long getTotalSpaceImpl(File file) { return 0; }
        @Override protected long getFreeSpaceImpl(File file) { return 0; }
        @Override protected long getUsableSpaceImpl(File file) { return 0; }
    }

    static final class Names extends DNSLookupTrampolineSPI {
        @Override protected Object getByNameImpl(String host) throws UnknownHostException {
            EVENTS.add("lookup " + host);
            throw new UnknownHostException(host + ": Name or service not known");
        }
        @Override protected Object[] getAllByNameImpl(String host) { return null; }
        @Override protected String getCanonicalHostNameImpl(Object receiver) { return null; }
        @Override protected String getHostFromNameServiceImpl(Object addr, boolean check) { return null; }
        @Override protected Object[] lookupAllHostAddrImpl(Object receiver, String host) { return null; }
    }

    static final class Xml extends XmlParserTrampoline {
        @Override protected Object inputSource_getCharacterStream_impl(Object inputSource, Object reader) { return reader; }
        @Override protected Object streamSource_getReader_impl(Object streamSource, Object reader) { return reader; }
        @Override protected Object inputSource_getByteStream_impl(Object inputSource, Object inputStream) { return inputStream; }
        @Override protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, Object inputStream) {
            EVENTS.add("xml");
            return null;
        }
        @Override protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, String systemId, Object inputStream) { return null; }
        @Override protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object impl, Object inputStream, String encoding) { return null; }
        @Override protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, Object reader) { return null; }
        @Override protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, String systemId, Object reader) { return null; }
        @Override protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object impl, Object reader, String encoding) { return null; }
    }

    @BeforeAll
    static void recompilerAsTheStartSetsItUp() throws Exception {
        HookRegistryTest.configureLogging();
        final HookRegistry hooks = new HookRegistry(OSInfo.getHostInfo(), JREInfo.getHostInfo());
        // addLegacyTrampolineHooks finds the trampoline by the BootstrapTrampoline of the boot class path, which
        // the test's class path does not give: the trampoline classes are registered as they are.
        new FileAccess();
        new Xml();
        hooks.addTrampolineHooks(FileTrampoline.class);
        hooks.addTrampolineHooks(XmlParserTrampoline.class);
        DNSLookupTrampoline.setSpi(new Names());
        hooks.addTrampolineHooks(DNSLookupTrampoline.class);

        final Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(
                HookedCallsTest.class.getClassLoader(), new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addTransformer": transformer = (ClassFileTransformer) args[0]; return null;
                        case "isRedefineClassesSupported": return true;
                        case "getAllLoadedClasses": return new Class<?>[0];
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        final AgentClassChecker agentClassChecker = new AgentClassChecker(new AgentClassLoaderChecker(null));
        new AgentRecompiler(false, instrumentation, false, SkipClassRecompilation.make(new String[0]), 49150,
                ClassVersionVerifier.make(true), ClassToDisk.configure(""),
                new DefaultClassInformationService(instrumentation, agentClassChecker),
                FixedOptionValue.make("debug.VerboseClassLoading", OptionSource.DEFAULT, new String[0]),
                new ClassTransformationCondition(new ClassMatcherBySlashName(String.class), agentClassChecker),
                new MethodConsumerFactory[] {new InvokeHookConsumerFactory(hooks), new FileConstructorConsumerFactory(FileTrampoline.class)},
                false).start();

        final Path source = Files.writeString(dir.resolve("Probe.java"), PROBE);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.toString()));
        final byte[] rewritten = transformer.transform(HookedCallsTest.class.getClassLoader(), "app/Probe", null, null,
                Files.readAllBytes(dir.resolve("app/Probe.class")));
        probe = new ClassLoader(HookedCallsTest.class.getClassLoader()) {
            Class<?> define() {
                return defineClass("app.Probe", rewritten, 0, rewritten.length);
            }
        }.define();
    }

    private static Object call(String name, Object argument) throws Throwable {
        for (Method method : probe.getMethods()) {
            if (method.getName().equals(name)) {
                try {
                    return method.invoke(null, argument);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void fileStreamsAndProcessesReachTheFileTrampoline() {
        EVENTS.clear();
        assertThrows(FileNotFoundException.class, () -> call("read", "denied"));
        assertThrows(FileNotFoundException.class, () -> call("write", new File("out")));
        assertThrows(IOException.class, () -> call("exec", "ls -l"));
        assertEquals(List.of("read denied", "read out", "write out", "exec ls"), EVENTS);
    }

    @Test
    void nameLookupsReachTheDnsImplementation() {
        EVENTS.clear();
        assertThrows(UnknownHostException.class, () -> call("resolve", "blocked.example"));
        assertEquals(List.of("lookup blocked.example"), EVENTS);
    }

    @Test
    void xmlStreamReadersReachTheXmlParserTrampoline() throws Throwable {
        EVENTS.clear();
        call("parse", new ByteArrayInputStream("<a/>".getBytes()));
        assertTrue(EVENTS.contains("xml"), EVENTS.toString());
    }
}
