package valvirel.core.tainting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvirel.core.agent.config.AgentOptions;
import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.agent.config.OptionDescriptor;
import valvirel.core.agent.config.OptionSource;
import valvirel.core.agent.config.UserOptionsAgentConfig;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.data.NaiveTaintDataOperations;
import valvirel.core.tainting.hashcode.ObjectHeaderHashcodeAccess;
import valvirel.core.tainting.io.UnixFileSystemWithTaintPropagation;
import valvirel.otel.OpenTelemetry;

/** The tainting service built the way RaspInitialization builds it, with the String and StringBuilder trampolines over it. */
class TaintPropagationTest {

    private static final TaintData REQUEST = new TaintData(TaintSource.HTTP_SERVLET,
            TaintDescription.fromKeyValuePair("remoteIpAddress", "127.0.0.1"));

    private static AgentOptions options;
    private static TaintingService service;
    private static StringTrampolineImpl strings;
    private static StringBuilderTrampolineImpl builders;

    @BeforeAll
    static void createTaintingServiceAsRaspInitializationDoes() throws Exception {
        OpenTelemetry.initialize(null);
        VMLog.configureInstance(null, 0, new String[0]);
        Collection<OptionDescriptor> descriptors = new ArrayList<>();
        descriptors.addAll(OptionDescriptor.discoverConstants(UserOptionsAgentConfig.class));
        descriptors.addAll(OptionDescriptor.discoverConstants(DebugOptionsAgentConfig.class));
        options = AgentOptions.create(descriptors, Map.of(), OptionSource.AGENT_STARTUP_OPTIONS);
        ObjectHeaderHashcodeAccess.initialize(JREInfo.getHostInfo(), options.get(DebugOptionsAgentConfig.USE_OBJECT_HEADER_TAINTING));
        TaintingOptions taintingOptions = TaintingOptions.make(options);
        TaintDebugger.initialize(taintingOptions);
        TaintStore store = TaintStoreSelector.makeTaintStore(JREInfo.getHostInfo(), taintingOptions);
        service = TaintingServiceFactory.createTaintingService(options, taintingOptions, store, new DefaultTaintSwitch(
                options.get(UserOptionsAgentConfig.CONTINUOUS_TAINTING).getValue(), TaintSource.getActive(options)));
        TaintTrampolineImpl.initTaintingTrampolines(null, taintingOptions, store, TaintClasses.getTaintedCharSequenceClasses());
        service.setTaintingEnabled(EnumSet.of(TaintSource.HTTP_SERVLET)); // as a rule storage does when it needs tainted input
        NaiveTaintDataOperations ops = new NaiveTaintDataOperations(service.maxTaintDataLength());
        strings = new StringTrampolineImpl(service, ops);
        builders = new StringBuilderTrampolineImpl(service, ops);
    }

    private static String fromRequest(String value) {
        return service.newTaintedString(new String(value), REQUEST);
    }

    private static TaintData[] taintOf(String s) {
        TaintData[] data = service.getTaintData(s);
        TaintData[] perChar = new TaintData[s.length()];
        for (int i = 0; data != null && i < perChar.length && i < data.length; i++) {
            perChar[i] = data[i];
        }
        return perChar;
    }

    private static TaintData[] marks(String pattern) {
        TaintData[] expected = new TaintData[pattern.length()];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = pattern.charAt(i) == 'T' ? REQUEST : null;
        }
        return expected;
    }

    @Test
    void inputFromTheRequestIsVisibleToABackendWithItsDescription() {
        TaintInformationService backend = service;
        String id = fromRequest("42");
        assertTrue(backend.isTaintingEnabled());
        assertTrue(backend.isTainted(id));
        assertSame(REQUEST.taintDescription, backend.getTaintData(id)[0].taintDescription);
        assertEquals(Map.of("remoteIpAddress", "127.0.0.1"), backend.getTaintData(id)[1].taintDescription.getExtensions());
        assertTrue(backend.isNotTainted(strings.concatImpl(new String("id="), new String("42"))));
    }

    @Test
    void concatenationKeepsEachSidesMarksInPlace() {
        String query = strings.concatImpl(new String("id="), fromRequest("42"));
        assertArrayEquals(marks("...TT"), taintOf(query));
    }

    @Test
    void substringTakesOnlyTheMarksOfItsRange() {
        String query = strings.concatImpl(new String("id="), fromRequest("42"));
        assertArrayEquals(marks(".TT"), taintOf(strings.substringImpl(query, 2)));
        assertArrayEquals(marks(".T"), taintOf(strings.substringImpl(query, 2, 4)));
        assertFalse(service.isTainted(strings.substringImpl(query, 0, 3)));
    }

    @Test
    void stringBuilderAppendAndInsertShiftTheMarks() {
        StringBuilder sb = new StringBuilder("a=");
        builders.append_StringImpl(sb, fromRequest("xy"));
        builders.append_StringImpl(sb, new String("&b=1"));
        builders.insert_StringImpl(sb, 0, new String("?"));
        builders.insert_StringImpl(sb, 1, fromRequest("k"));
        String built = builders.toStringImpl(sb);
        assertEquals("?ka=xy&b=1", built);
        assertArrayEquals(marks(".T..TT...."), taintOf(built));
    }

    @Test
    void aNormalizedUnixPathKeepsTheMarksOfTheCharactersItKeeps() {
        String path = strings.concatImpl(new String("/tmp//"), fromRequest("x//y/"));
        String normal = UnixFileSystemWithTaintPropagation.normalize(path);
        assertEquals(new java.io.File(path).getPath(), normal);
        assertArrayEquals(marks(".....TTT"), taintOf(normal));
    }

    @Test
    void theSwitchStaysOnUntilEverySourceEnabledIsDisabledAgain() {
        DefaultTaintSwitch taintSwitch = new DefaultTaintSwitch(false, TaintSource.getActive(options));
        taintSwitch.setTaintingEnabled(EnumSet.of(TaintSource.DATABASE));
        assertFalse(taintSwitch.isTaintingEnabled(), "an internal source is not active by default");

        taintSwitch.setTaintingEnabled(EnumSet.of(TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE));
        taintSwitch.setTaintingEnabled(EnumSet.of(TaintSource.HTTP_SERVLET));
        taintSwitch.setTaintingDisabled(EnumSet.of(TaintSource.HTTP_SERVLET, TaintSource.HTTP_COOKIE));
        assertTrue(taintSwitch.isTaintingEnabled());
        assertTrue(taintSwitch.isTaintSourceEnabled(TaintSource.HTTP_SERVLET));
        assertFalse(taintSwitch.isTaintSourceEnabled(TaintSource.HTTP_COOKIE));

        taintSwitch.setTaintingDisabled(EnumSet.of(TaintSource.HTTP_SERVLET));
        assertFalse(taintSwitch.isTaintingEnabled());
    }
}
