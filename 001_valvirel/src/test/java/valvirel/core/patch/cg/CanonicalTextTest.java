package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.checksum.CanonicalText;
import valvirel.core.patch.cg.checksum.DualCanonicalTextConsumer;
import valvirel.core.patch.cg.checksum.Murmur3TextConsumer;
import valvirel.core.patch.cg.classfile.ClassFile;

class CanonicalTextTest {

    private static final String SOURCE = "public class Counter {\n"
            + "  private long total;\n"
            + "  public String count(int n) {\n"
            + "    for (int i = 0; i < n; i++) total += i;\n"
            + "    switch (n) { case 1: return \"one\"; case 7: return \"seven\"; default: return \"#\" + total; }\n"
            + "  }\n"
            + "}\n";

    static int checksum(byte[] classFile) throws Exception {
        Murmur3TextConsumer hash = new Murmur3TextConsumer();
        CanonicalText.createText(ClassFile.read(new ByteSequence(classFile)), hash);
        return hash.finish();
    }

    @Test
    void checksumIgnoresPoolOrderAndDebugAttributesButNotCode() throws Exception {
        byte[] plain = TestClassFiles.compile("Counter", SOURCE, "-g:none");
        byte[] debug = TestClassFiles.compile("Counter", SOURCE, "-g");
        assertFalse(Arrays.equals(plain, debug));
        assertEquals(checksum(plain), checksum(debug));

        assertNotEquals(checksum(plain), checksum(TestClassFiles.compile("Counter", SOURCE.replace("\"seven\"", "\"eight\""))));
        assertNotEquals(checksum(plain), checksum(TestClassFiles.compile("Counter", SOURCE.replace("i++", "i += 2"))));
        assertNotEquals(checksum(plain), checksum(TestClassFiles.compile("Counter", SOURCE.replace("private long", "long"))));
    }

    @Test
    void codeReferringOutsideThePoolIsAFormatError() throws Exception {
        byte[] greeter = TestClassFiles.compile("Greeter", ClassFileTest.GREETER);
        for (int i = 0; i < greeter.length - 2; i++) {
            if (greeter[i] == 0x12 && greeter[i + 2] == (byte) 0xB0) greeter[i + 1] = (byte) 0xFF; // ldc #255; areturn
        }
        ClassFile classFile = ClassFile.read(new ByteSequence(greeter)); // the pool and the declarations are still sound
        assertThrows(FormatException.class, () -> CanonicalText.createText(classFile, new Murmur3TextConsumer()));
    }

    @Test
    void hashDoesNotDependOnHowTheTextIsCut() {
        DualCanonicalTextConsumer whole = new DualCanonicalTextConsumer();
        whole.append("method,1,greet,()Ljava/lang/String;");
        DualCanonicalTextConsumer pieces = new DualCanonicalTextConsumer();
        pieces.append("method").append(',').append("1,").append("greet,(").append(')').append("Ljava/lang/String;");

        assertEquals(whole.getString(), pieces.getString());
        assertEquals(whole.finishAndGetHash(), pieces.finishAndGetHash());
    }
}
