package valvirel.core.trampolines;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The code the tainting rewrites into the JDK's string classes calls TaintTrampoline: a hash field marked as a taint
 * cache index goes to the taint store, and a builder's array grows through the implementation before an append would
 * reach the taint metadata kept in its last elements.
 */
class TaintTrampolineTest {
    private static final int MAGIC = 0xFFF << 20;
    private static final List<String> CALLS = new ArrayList<>();

    @BeforeAll
    static void implementation() {
        new TaintTrampoline(MAGIC, false) {
            @Override protected int hashCodeImpl(String string) { CALLS.add("hash " + string); return 7; }
            @Override protected int taintedHashCode(String string, int object) { CALLS.add("tainted " + string); return 9; }
            @Override protected void expandCapacityImpl(Object object, char[] oldValue, int minimumCapacity) {
                CALLS.add("expand chars " + minimumCapacity);
            }
            @Override protected void expandCapacityImpl(Object object, byte[] oldValue, byte coder, int minimumCapacity) {
                CALLS.add("expand bytes " + coder + " " + minimumCapacity);
            }
            @Override protected void trimToSizeImpl(Object object) { }
            @Override protected String toStringImpl(Object object) { return null; }
        };
    }

    @Test
    void hashCodeOfATaintedStringComesFromTheStore() {
        CALLS.clear();
        assertEquals(9, TaintTrampoline.hashCode("a", MAGIC | 3));
        assertEquals(7, TaintTrampoline.hashCode("b", 0));
        assertEquals(42, TaintTrampoline.hashCode("c", 42));
        assertEquals(List.of("tainted a", "hash b"), CALLS);
    }

    @Test
    void appendsGrowTheArrayBeforeTheyReachTheTaintMetadata() {
        CALLS.clear();
        final StringBuilder sb = new StringBuilder();
        // Latin1: 20 bytes hold 16 characters besides the 4 bytes of metadata.
        TaintTrampoline.ensureCapacity("123456", sb, new byte[20], 10, (byte) 0);
        TaintTrampoline.ensureCapacity("1234567", sb, new byte[20], 10, (byte) 0);
        // UTF16: 20 bytes hold 8 characters besides the 2 characters of metadata.
        TaintTrampoline.ensureCapacity(3, 4, sb, new byte[20], 5, (byte) 1);
        TaintTrampoline.ensureCapacity(-1234L, sb, new byte[20], 5, (byte) 1);
        TaintTrampoline.ensureCapacity(true, sb, new char[12], 6);
        TaintTrampoline.ensureCapacity(new char[] {'a', 'b'}, 0, 1, sb, new char[12], 10);
        assertEquals(List.of("expand bytes 0 17", "expand bytes 1 10", "expand chars 11"), CALLS);
    }

    @Test
    void inflatingKeepsTheMetadataAtTheEndOfTheNewArray() {
        final byte[] latin1 = {'a', 'b', 0, 0, 1, 2, 3, 4};
        final byte[] utf16 = Arrays.copyOf(new byte[] {'a', 0, 'b', 0}, 16);
        final byte[] stored = TaintTrampoline.inflate(new StringBuilder(), utf16, latin1, 2);
        assertArrayEquals(new byte[] {'a', 0, 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4}, stored);
    }
}
