package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.rapidpatch.RapidPatch;
import renlera.java.parser.ArmrSourceArmrAppReader;
import renlera.java.parser.FileArmrSource;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.Messages;
import valvirel.core.patch.cg.patchfile.PatchDescription;

import static renlera.java.ArmrPrimitives.toJavaBoolean;

/** A rapidpatch rule read from ARMR text, applied as RaspInitialization wires RapidPatchApplicator. */
class RapidPatchApplicatorTest {

    @TempDir
    File dir;

    private final List<String> events = new ArrayList<>();
    private final List<Collection<PatchDescription>> configured = new ArrayList<>();

    private final ArmrRuleEventService eventService = new ArmrRuleEventService() {
        @Override
        public void processEvent(ArmrRuleEvent event, boolean critical) {
            events.add(event.getEventType() == CefEventType.LOAD_RULE ? "loaded"
                    : event.getSystemExtensions().getOrDefault("reason", "linked"));
        }
    };

    private List<RapidPatch> read(byte[] body) throws Exception {
        File policy = new File(dir, "rp.armr");
        Files.writeString(policy.toPath(), "app(\"rp\"):\n  requires(version: ARMR/2.12)\n  version(1)\n"
                + "  rapidpatch(\"greet patch\"):\n    class(name: \"Greeter\"):\n      "
                + Base64.getMimeEncoder().encodeToString(body).replace("\r\n", "\n      ")
                + "\n    endclass\n  endrapidpatch\nendapp\n");
        List<RapidPatch> rules = new ArrayList<>();
        ArmrRuleIterator it = new ArmrSourceArmrAppReader(List.of(new FileArmrSource(policy))).readApps()
                .iterator().next().getRuleIterator();
        while (toJavaBoolean(it.hasNext())) {
            ArmrRule rule = it.next();
            rules.add((RapidPatch) rule);
        }
        return rules;
    }

    private static byte[] gzip(byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(content);
        }
        return bytes.toByteArray();
    }

    @Test
    void rapidPatchRuleConfiguresItsClassPatchesOnceAndIsNotReapplied() throws Exception {
        byte[] greeter = TestClassFiles.compile("Greeter", ClassFileTest.GREETER);
        List<RapidPatch> rules = read(gzip(CoarseGrainedPatchServiceTest.greetPatch(CanonicalTextTest.checksum(greeter))));
        RapidPatchApplicator applicator = new RapidPatchApplicator(eventService, configured::add);

        assertTrue(applicator.applyRules(rules));
        assertEquals(1, configured.size());
        PatchDescription patch = configured.get(0).iterator().next();
        assertEquals("greet patch", patch.getName());
        assertEquals("Greeter", patch.getPatchBody().getTargetClass());
        assertEquals(List.of("loaded", "linked"), events);

        assertFalse(applicator.applyRules(read(gzip(CoarseGrainedPatchServiceTest.greetPatch()))));
        assertEquals(1, configured.size());
        assertTrue(events.get(events.size() - 1).contains("can not be re-applied"), events.toString());
    }

    @Test
    void uncompressedOrMalformedPatchIsReportedAndNotConfigured() throws Exception {
        RapidPatchApplicator applicator = new RapidPatchApplicator(eventService, configured::add);
        applicator.applyRules(read(CoarseGrainedPatchServiceTest.greetPatch()));
        assertEquals(Messages.rapidPatchCompressionError("Greeter"), events.get(0));
        assertTrue(configured.get(0).isEmpty());

        events.clear();
        configured.clear();
        new RapidPatchApplicator(eventService, configured::add).applyRules(read(gzip(new byte[] {1, 2, 3, 4})));
        assertEquals(Messages.rapidPatchExtractionFailure("Greeter"), events.get(0));
        assertTrue(configured.get(0).isEmpty());
    }
}
