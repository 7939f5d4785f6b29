package valvirel.core.patch.cg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.WriteOnlyPatchedClassFile;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.MemberReference;
import valvirel.core.patch.cg.constpool.PoolAccessException;

class ClassFileTest {

    static final String GREETER = "public class Greeter { public String greet() { return \"hello\"; } }";

    private static byte[] write(Bytes bytes) {
        byte[] out = new byte[bytes.getByteCount()];
        bytes.copyTo(out, 0);
        return out;
    }

    /** Writes the class back with every method "patched" by its own attributes. */
    private static byte[] rewrite(byte[] classBytes) throws Exception {
        ClassFile classFile = ClassFile.read(new ByteSequence(classBytes));
        return write(WriteOnlyPatchedClassFile.from(classFile, (name, descriptor, attributes, pool) -> attributes.getRepresentation()));
    }

    @Test
    void classFileIsReadAndWrittenBackUnchangedAndTheJvmLoadsIt() throws Exception {
        byte[] greeter = TestClassFiles.compile("Greeter", GREETER);
        byte[] rewritten = rewrite(greeter);
        assertArrayEquals(greeter, rewritten);
        assertEquals("hello", TestClassFiles.call(TestClassFiles.define("Greeter", rewritten), "greet"));

        // a large JDK class with every kind of constant, bootstrap methods and many attributes
        try (InputStream in = Object.class.getResourceAsStream("/java/lang/String.class")) {
            byte[] string = in.readAllBytes();
            ClassFile classFile = ClassFile.read(new ByteSequence(string));
            assertEquals("java/lang/String", classFile.getName());
            assertEquals("java/lang/Object", classFile.getSuperClass());
            assertArrayEquals(string, rewrite(string));
        }
    }

    @Test
    void nothingIsWrittenWhenNoMethodIsPatched() throws Exception {
        ClassFile classFile = ClassFile.read(new ByteSequence(TestClassFiles.compile("Greeter", GREETER)));
        assertNull(WriteOnlyPatchedClassFile.from(classFile, (name, descriptor, attributes, pool) -> null));
    }

    /** @return the pool index of the first constant of the kind whose value passes {@code test} */
    private static int find(ConstantPool pool, Object kind, Predicate<Object> test) throws PoolAccessException {
        for (int i = 1; ; i++) {
            Constant<?> constant;
            try {
                constant = pool.get(i);
            } catch (PoolAccessException e) {
                if (e.getMessage().contains("out of range")) throw e;
                continue; // second slot of a long or double
            }
            if (constant.getKind() == kind && test.test(constant.getValue())) return i;
        }
    }

    private static String hex(Object bytes) {
        return bytes.toString().replaceAll(".*content=0x([0-9A-F]*).*", "$1");
    }

    @Test
    void poolBuilderReusesEqualConstantsAndAppendsNewOnesAfterTheirDependencies() throws Exception {
        ConstantPool greeter = ClassFile.read(new ByteSequence(TestClassFiles.compile("Greeter", GREETER))).getConstantPool();
        ConstantPool other = ClassFile.read(new ByteSequence(TestClassFiles.compile("Other",
                "public class Other { long seed = 0x1234567890L; String hi() { return \"hello\"; } String greet(String s) { return \"x\" + s.length(); } }")))
                .getConstantPool();
        ConstantPoolBuilder builder = ConstantPoolBuilder.createFor(greeter);

        assertEquals(find(greeter, Constants.STRING, "hello"::equals),
                builder.addIfNotExistsAndGetIndex(other.get(find(other, Constants.STRING, "hello"::equals))));

        int seed = builder.addIfNotExistsAndGetIndex(other.get(find(other, Constants.LONG, v -> hex(v).endsWith("1234567890"))));
        int length = builder.addIfNotExistsAndGetIndex(other.get(find(other, Constants.METHOD_REF, v -> ((MemberReference) v).getMember().getName().equals("length"))));
        assertTrue(length > seed + 2, "the long takes two slots and the reference's class and name come first");
        assertEquals(seed, builder.addIfNotExistsAndGetIndex(other.get(find(other, Constants.LONG, v -> hex(v).endsWith("1234567890")))));

        byte[] written = new byte[builder.getByteCount()];
        builder.copyTo(written, 0);
        ConstantPool reread = ConstantPool.parse(new ByteSequence(written).openStream());
        assertEquals("java/lang/String", reread.get(Constants.METHOD_REF, length).getClassName());
        assertEquals("()I", reread.get(Constants.METHOD_REF, length).getMember().getType());
        assertTrue(hex(reread.get(Constants.LONG, seed)).endsWith("0000001234567890"));

        // an invokedynamic call site needs its bootstrap method, which cannot move to another class
        Constant<?> concat = other.get(find(other, Constants.INVOKE_DYNAMIC_INFO, v -> true));
        assertThrows(PoolAccessException.class, () -> builder.addIfNotExistsAndGetIndex(concat));
    }

    @Test
    void malformedPoolsAreRejected() {
        // #1 Integer 1, #2 Class naming #1, which is no Utf8
        assertThrows(FormatException.class, () -> pool(3, 3, 0, 0, 0, 1, 7, 0, 1));
        // unknown tag 2
        assertThrows(FormatException.class, () -> pool(2, 2, 0, 0));
        // a long in the last slot has no room for its second half
        assertThrows(FormatException.class, () -> pool(2, 5, 0, 0, 0, 0, 0, 0, 0, 1));
        assertThrows(FormatException.class, () -> pool(0));
    }

    private static ConstantPool pool(int size, int... entries) throws FormatException {
        byte[] bytes = new byte[2 + entries.length];
        bytes[1] = (byte) size;
        for (int i = 0; i < entries.length; i++) bytes[2 + i] = (byte) entries[i];
        return ConstantPool.parse(new ByteSequence(bytes).openStream());
    }
}
