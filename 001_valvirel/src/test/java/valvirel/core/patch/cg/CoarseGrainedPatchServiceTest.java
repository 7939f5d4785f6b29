package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.patchfile.ClassPatch;
import valvirel.core.patch.cg.patchfile.PatchDescription;

class CoarseGrainedPatchServiceTest {

    /**
     * A patch file for Greeter whose variant (for the given class checksums) makes greet() return "patched":
     * its Code attribute is {@code ldc_w "patched"; areturn}, with the pool indices at offsets 2 and 17 relocated.
     */
    static byte[] greetPatch(int... checksums) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0xbeefbabe);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(7);
        for (String utf8 : new String[] {"Code", "patched"}) {
            out.writeByte(1);
            out.writeUTF(utf8);
        }
        out.writeByte(8);
        out.writeShort(2);
        for (String utf8 : new String[] {"Greeter", "greet", "()Ljava/lang/String;"}) {
            out.writeByte(1);
            out.writeUTF(utf8);
        }
        out.writeShort(4);
        out.writeLong(0);
        out.writeShort(1);
        out.writeShort(5);
        out.writeShort(6);
        out.writeShort(1);
        out.writeShort(checksums.length);
        for (int checksum : checksums) out.writeInt(checksum);
        out.writeShort(2);
        out.writeInt(2);
        out.writeInt(17);
        out.writeInt(24);
        out.write(new byte[] {0, 1, 0, 1, 0, 0, 0, 16, 0, 1, 0, 1, 0, 0, 0, 4, 0x13, 0, 3, (byte) 0xb0, 0, 0, 0, 0});
        return bytes.toByteArray();
    }

    private static ClassFileTransformer install(StringWriter log, byte[] patch) throws IOException {
        List<ClassFileTransformer> installed = new ArrayList<>();
        Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addTransformer": installed.add((ClassFileTransformer) args[0]); return null;
                        case "getAllLoadedClasses": return new Class<?>[0];
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        CombinedPatchSensor sensor = new DebugCombinedPatchSensor(new PrintWriter(log), new Object());
        CoarseGrainedPatchService service = CoarseGrainedPatchService.createAndInstall(instrumentation, sensor, List.of());
        service.setNewPatches(List.of(new PatchDescription("rp-greet", ClassPatch.parse(new ByteSequence(patch)))));
        return installed.get(0);
    }

    @Test
    void rapidPatchReplacesTheMethodBodyAndTheClassPassesTheVerifier() throws Exception {
        byte[] greeter = TestClassFiles.compile("Greeter", ClassFileTest.GREETER);
        StringWriter log = new StringWriter();
        byte[] patched = install(log, greetPatch(CanonicalTextTest.checksum(greeter)))
                .transform(null, "Greeter", null, null, greeter);

        assertEquals("patched", TestClassFiles.call(TestClassFiles.define("Greeter", patched), "greet"));
        assertTrue(log.toString().contains("Greeter.greet()Ljava/lang/String;: selected patch provided by rp-greet"), log.toString());
    }

    @Test
    void classIsLeftAloneWhenNoVariantMatchesItsChecksum() throws Exception {
        byte[] greeter = TestClassFiles.compile("Greeter", ClassFileTest.GREETER);
        StringWriter log = new StringWriter();
        ClassFileTransformer transformer = install(log, greetPatch(CanonicalTextTest.checksum(greeter) + 1));

        assertNull(transformer.transform(null, "Greeter", null, null, greeter));
        assertNull(transformer.transform(null, "Other", null, null, greeter));
        assertTrue(log.toString().contains("no applicable patch variants provided by rp-greet"), log.toString());
    }
}
