/*
 * Runs a fixed series of start-up checks on tainting String, StringBuilder and StringBuffer
 * objects through a TaintStore. The checks confirm that normal behaviour stays intact and that
 * taint arrays survive growth, trimming and inflation. runSelfTests calls the tests in a fixed
 * order, and each test builds its own fresh objects, so no state passes between them. Most checks
 * compare the taint array by reference, so the store must keep the exact array handed to it. Most
 * failed checks go to selfTestFailed, which always throws, so the run stops at the first of them.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.Messages;
import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringInternals;

public final class CoreClassTaintingSelfTest {

    public static final void runSelfTests(TaintStore taintStore) {
        testStringHashCode(taintStore);
        testStringEquals(taintStore);
        testExpandCapacity(taintStore);
        testTrimToSize(taintStore);
        testStringIntern(taintStore);
        testStringInflation(taintStore);
    }

    /**
     * new Object().toString() yields a freshly built string rather than a literal, so tainting it
     * touches no shared constant. Its hash code must stay the same untainted, tainted and cleared.
     */
    private static void testStringHashCode(TaintStore taintStore) {
        String s1 = new Object().toString();
        int hashCode1 = s1.hashCode();

        //Mark the string as tainted
        taintStore.setTaintData(s1, getTestDataForBootupTests(s1.length()), true);
        if (!taintStore.isTainted(s1)) {
            selfTestFailed("string tainting failed");
        }

        int hashCode2 = s1.hashCode();
        if (hashCode1 != hashCode2) {
            selfTestFailed("hash-code value corruption", Integer.toHexString(hashCode1), Integer.toHexString(hashCode2));
        }

        //Mark the string as not tainted
        taintStore.setTaintData(s1, null, true);
        if (taintStore.isTainted(s1)) {
            BuiltInSelfTest.TAINTING.fail("string tainting failed to clear");
        }

        int hashCode3 = s1.hashCode();
        if (hashCode1 != hashCode3) {
            selfTestFailed("hash-code value corruption");
        }
    }

    /**
     * Two equal strings, only one of them tainted. Equality must hold in both directions and the
     * hash codes must match, so taint data takes part in neither.
     */
    private static void testStringEquals(TaintStore taintStore) {
        String s1 = new Object().toString();
        String s2 = new String(s1.toCharArray());

        //Mark the 2nd string as tainted
        taintStore.setTaintData(s2, getTestDataForBootupTests(s2.length()), true);
        if (s1.hashCode() != s2.hashCode()) {
            selfTestFailed("string tainting failed");
        }

        if (taintStore.isTainted(s1) || !taintStore.isTainted(s2)) {
            selfTestFailed("string tainting failed");
        }

        if (!s1.equals(s2) || !s2.equals(s1)) {
            selfTestFailed("string tainting failed");
        }
    }

    /**
     * Each loop runs both expansion tests 32 times, with strings of length 1 to 32. The second
     * loop uses a character outside Latin-1, so the appended text cannot stay Latin-1 coded in
     * builders that code compactly.
     */
    private static void testExpandCapacity(TaintStore taintStore) {
        String singleCharString = "X";

        for (int i = 0; i < 32; i++) {
            testStringBuilderExpansion(singleCharString, taintStore);
            testStringBufferExpansion(singleCharString, taintStore);

            singleCharString += "X";
        }

        singleCharString = "\u20AC"; //Not representable in Latin-1

        for (int i = 0; i < 32; i++) {
            testStringBuilderExpansion(singleCharString, taintStore);
            testStringBufferExpansion(singleCharString, taintStore);

            singleCharString += "\u20AC";
        }
    }

    /**
     * Taints a new builder with one entry per slot, then appends until the capacity changes,
     * checking after each append that the same taint array is still attached. With
     * usesCapacityExpansion, growth must show by the append at index capacity - 2. For example,
     * with capacity 8 and a one-char string, the append at i gives length i + 1, so growth must
     * appear by i = 6 (length 7). If no growth happens, the loop ends at i = 9 and the check
     * fails. A string longer than the capacity grows the builder on the first append and breaks at
     * i = 0.
     */
    private static void testStringBuilderExpansion(String singleCharString, TaintStore taintStore) {
        int i;
        StringBuilder sb = new StringBuilder(8);
        int capacity = sb.capacity();

        TaintData[] beforeTaint = getTestDataForBootupTests(capacity);
        taintStore.setTaintData(sb, beforeTaint);

        // i advances by the string length, so it equals the builder length before each append. The
        // loop stops once i reaches capacity + 1 even without growth.
        for (i = 0; i < capacity + 1; i += singleCharString.length()) {
            sb.append(singleCharString);
            if (sb.capacity() != capacity) {
                break; //Buffer increased, so we're done
            } else if (!taintStore.isTainted(sb)) {
                selfTestFailed("StringBuilder is not tainted!", " value=", singleCharString, " index=", Integer.toString(i));
            } else if (taintStore.getTaintData(sb) != beforeTaint) {
                selfTestFailed("StringBuilder has different taintData!", " value=", singleCharString, " index=", Integer.toString(i));
            }
        }

        if (!taintStore.isTainted(sb)) {
            selfTestFailed("StringBuilder is not tainted!", " value=", singleCharString, " index=", Integer.toString(i));
        } else if (taintStore.getTaintData(sb) != beforeTaint) {
            selfTestFailed("StringBuilder has different taintData!", " value=", singleCharString, " index=", Integer.toString(i));
        } else if (i > (capacity - 2) && taintStore.getTaintCapabilities().usesCapacityExpansion()) {
            selfTestFailed("StringBuilder expansion failed!", " value=", singleCharString, " index=", Integer.toString(i));
        }
    }

    /**
     * Same checks as testStringBuilderExpansion, applied to StringBuffer.
     */
    private static void testStringBufferExpansion(String singleCharString, TaintStore taintStore) {
        int i;
        StringBuffer sb = new StringBuffer(8);
        int capacity = sb.capacity();

        TaintData[] beforeTaint = getTestDataForBootupTests(capacity);
        taintStore.setTaintData(sb, beforeTaint);

        for (i = 0; i < capacity + 1; i += singleCharString.length()) {
            sb.append(singleCharString);
            if (sb.capacity() != capacity) {
                break; //Buffer increased, so we're done
            } else if (!taintStore.isTainted(sb)) {
                selfTestFailed("StringBuffer is not tainted!", " value=", singleCharString, " index=", Integer.toString(i));
            } else if (taintStore.getTaintData(sb) != beforeTaint) {
                selfTestFailed("StringBuffer has different taintData!", " value=", singleCharString, " index=", Integer.toString(i));
            }
        }

        if (!taintStore.isTainted(sb)) {
            selfTestFailed("StringBufferr is not tainted!", " value=", singleCharString, " index=", Integer.toString(i));
        } else if (taintStore.getTaintData(sb) != beforeTaint) {
            selfTestFailed("StringBuffer has different taintData!", " value=", singleCharString, " index=", Integer.toString(i));
        } else if (i > (capacity - 2) && taintStore.getTaintCapabilities().usesCapacityExpansion()) {
            selfTestFailed("StringBuffer expansion failed!", " value=", singleCharString, " index=", Integer.toString(i));
        }
    }

    /**
     * Covers an empty builder, a four-char string in a large buffer, one that barely fits in
     * capacity 5, and one that forces growth from capacity 1. Each case runs with Latin-1 text and
     * with text that needs UTF-16.
     */
    private static void testTrimToSize(TaintStore taintStore) {
        testTrimToSizeBuilder(null, 88, taintStore);
        testTrimToSizeBuilder("test", 88, taintStore);
        testTrimToSizeBuilder("test", 5, taintStore);
        testTrimToSizeBuilder("test", 1, taintStore);

        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 88, taintStore);
        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 5, taintStore);
        testTrimToSizeBuilder("\u20AC\u20AC\u20AC\u20AC", 1, taintStore);

        testTrimToSizeBuffer(null, 88, taintStore);
        testTrimToSizeBuffer("test", 88, taintStore);
        testTrimToSizeBuffer("test", 5, taintStore);
        testTrimToSizeBuffer("test", 1, taintStore);

        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 88, taintStore);
        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 5, taintStore);
        testTrimToSizeBuffer("\u20AC\u20AC\u20AC\u20AC", 1, taintStore);

    }

    /**
     * After trimToSize, the capacity must differ from the starting one and the original taint
     * array must still be attached by reference.
     */
    private static void testTrimToSizeBuilder(String testString, int initialCapacity, TaintStore taintStore) {
        StringBuilder sb = new StringBuilder(initialCapacity);
        int capacity = sb.capacity();

        TaintData[] beforeTaint = getTestDataForBootupTests(capacity);
        taintStore.setTaintData(sb, beforeTaint);

        if (testString != null) {
            sb.append(testString);
        }

        sb.trimToSize();

        if (sb.capacity() == capacity || !taintStore.isTainted(sb) || taintStore.getTaintData(sb) != beforeTaint) {
            selfTestFailed("testTrimToSizeBuilder testing failed", " sb.capacity=",
                    Integer.toString(sb.capacity()), " capacity=", Integer.toString(capacity));
        }

        // With usesCapacityExpansion, a trimmed builder keeps spare room: 2 chars when
        // StringInternals reports char coding or UTF-16, and 4 for Latin-1. In each case that is
        // four bytes of backing array. For "test" in Latin-1 the capacity must be 8, and for four
        // euro signs in UTF-16 it must be 6. Any other coding fails the test.
        if (taintStore.getTaintCapabilities().usesCapacityExpansion()) {
            if (StringInternals.CHAR_CODED_STRING_BUFFER) {
                if (sb.length() != (sb.capacity() - 2)) {
                    selfTestFailed("char capacity testing failed");
                }
            } else if (StringInternals.isLatin1Coded(sb)) {
                if (sb.length() != (sb.capacity() - 4)) {
                    selfTestFailed("latin1 capacity testing failed");
                }
            } else if (StringInternals.isUtf16Coded(sb)) {
                if (sb.length() != (sb.capacity() - 2)) {
                    selfTestFailed("utf16 capacity testing failed");
                }
            } else {
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    /**
     * StringBuffer counterpart of testTrimToSizeBuilder, following the same rules.
     */
    private static void testTrimToSizeBuffer(String testString, int initialCapacity, TaintStore taintStore) {
        StringBuffer sb = new StringBuffer(initialCapacity);
        int capacity = sb.capacity();

        TaintData[] beforeTaint = getTestDataForBootupTests(capacity);
        taintStore.setTaintData(sb, beforeTaint);

        if (testString != null) {
            sb.append(testString);
        }

        sb.trimToSize();

        if (sb.capacity() == capacity || !taintStore.isTainted(sb) || taintStore.getTaintData(sb) != beforeTaint) {
            selfTestFailed("trim-to-size testing failed");
        }

        if (taintStore.getTaintCapabilities().usesCapacityExpansion()) {
            if (StringInternals.CHAR_CODED_STRING_BUFFER) {
                if (sb.length() != (sb.capacity() - 2)) {
                    selfTestFailed("char capacity testing failed");
                }
            } else if (StringInternals.isLatin1Coded(sb)) {
                if (sb.length() != (sb.capacity() - 4)) {
                    selfTestFailed("latin1 capacity testing failed");
                }
            } else if (StringInternals.isUtf16Coded(sb)) {
                if (sb.length() != (sb.capacity() - 2)) {
                    selfTestFailed("utf16 capacity testing failed");
                }
            } else {
                selfTestFailed("could not complete capacity testing");
            }
        }
    }

    /**
     * An interned literal must stay untainted. Interning a tainted copy with equal content must
     * return the canonical literal instance, so the taint neither blocks the intern lookup nor
     * replaces the pooled string.
     */
    private static void testStringIntern(TaintStore taintStore) {
        String s1 = "value";
        s1.hashCode();

        String s2 = s1.intern();
        if (s1 != s2 || taintStore.isTainted(s1) || taintStore.isTainted(s2)) {
            selfTestFailed("testStringIntern unexpected state");
        }

        // Building s3 through a StringBuilder gives a new instance with equal content, distinct
        // from the pooled literal.
        StringBuilder sb = new StringBuilder();
        sb.append(s1);
        String s3 = sb.toString();

        //Mark the copy as tainted
        taintStore.setTaintData(s3, getTestDataForBootupTests(s3.length()), true);

        if (!taintStore.isTainted(s3) || s2 == s3) {
            selfTestFailed("should not be equal");
        }

        String s4 = s3.intern();
        if (s2 != s4 || s1 != s4) {
            selfTestFailed("string intern failed");
        }
    }

    /**
     * Runs only on Java 9 through 23: it returns early before 9 and from 24 on. It also returns,
     * with a warning, when the inflate method cannot be reached through MethodAccess.
     */
    static void testStringInflation(TaintStore taintStore) {
        if (!JREInfo.getHostInfo().isJava9Plus()) {
            return;
        } else if (JREInfo.getHostInfo().isJava24Plus()) {
            return;
        }

        MethodAccess method = new MethodAccess<>("java/lang/AbstractStringBuilder.inflate()V");
        if (!method.isSupported()) {
            ConsoleLogger.getInstance().warning("Unable to verify StringBuffer/StringBuilder inflation");
            return;
        }

        // Each builder holds only the decimal digits of a timestamp, so it starts Latin-1 coded
        // when compact strings are in use. Two builders are sized 128 up front and two are sized
        // from their initial string.
        StringBuffer sb = new StringBuffer(128);
        sb.append(System.currentTimeMillis());
        testInflation(sb, method, taintStore);

        sb = new StringBuffer(Long.toString(System.currentTimeMillis()));
        testInflation(sb, method, taintStore);

        StringBuilder sb1 = new StringBuilder(128);
        sb1.append(System.currentTimeMillis());
        testInflation(sb1, method, taintStore);

        sb1 = new StringBuilder(Long.toString(System.currentTimeMillis()));
        testInflation(sb1, method, taintStore);
    }

    /**
     * Attaches one taint entry per character and invokes the inflate method. Afterwards it
     * requires UTF-16 coding and the very same taint array.
     */
    private static void testInflation(CharSequence sb, MethodAccess<?> method, TaintStore taintStore) {
        TaintData[] beforeTaint = getTestDataForBootupTests(sb.length());

        // Checks the helper's output before use. Since selfTestFailed throws, the length check
        // below runs only with a non-null array.
        if (beforeTaint == null) {
            selfTestFailed("testInflation invalid state beforeTaint==null");
        }

        if (beforeTaint.length < sb.length()) {
            selfTestFailed("testInflation invalid state", " beforeTaint.length=",
                    Integer.toString(beforeTaint.length), " sb.length=", Integer.toString(sb.length()));
        }

        //Assign taintData
        if (sb instanceof StringBuilder) {
            taintStore.setTaintData((StringBuilder) sb, beforeTaint);
            if (taintStore.getTaintData((StringBuilder) sb) != beforeTaint) {
                selfTestFailed("testInflation invalid state");
            }
        } else {
            taintStore.setTaintData((StringBuffer) sb, beforeTaint);
            if (taintStore.getTaintData((StringBuffer) sb) != beforeTaint) {
                selfTestFailed("testInflation invalid state");
            }
        }

        method.invoke(sb);

        TaintData[] afterTaint;

        if (sb instanceof StringBuilder) {
            afterTaint = taintStore.getTaintData((StringBuilder) sb);
            if (!StringInternals.isUtf16Coded((StringBuilder) sb)) {
                selfTestFailed("testInflation inflation failure");
            }
        } else {
            afterTaint = taintStore.getTaintData((StringBuffer) sb);
            if (!StringInternals.isUtf16Coded((StringBuffer) sb)) {
                selfTestFailed("testInflation inflation failure");
            }
        }

        if (afterTaint != beforeTaint) {
            selfTestFailed("testInflation inflation failure");
        }
    }

    /**
     * Every slot holds the same single test instance, and length 0 gives an empty array.
     */
    private static TaintData[] getTestDataForBootupTests(int length) {
        TaintData testInstance = TaintData.createTestInstance();
        TaintData[] result = new TaintData[length];
        Arrays.fill(result, testInstance);
        return result;
    }

    /**
     * Both passes treat null as the four characters of "null", so the first pass sizes the array
     * exactly. For example, ("a", null, "bc") needs 7 chars and yields anullbc.
     */
    private static void selfTestFailed(String... values) {
        //Concatenates into a plain char array without StringBuilder/StringBuffer
        int index, strLen = 0;
        for (String s : values) {
            strLen += (s == null) ? 4 : s.length();
        }
        char[] strBuf = new char[strLen];
        index = 0;
        for (String s : values) {
            if (s == null) {
                strBuf[index++] = 'n';
                strBuf[index++] = 'u';
                strBuf[index++] = 'l';
                strBuf[index++] = 'l';
            } else {
                int len = s.length();
                s.getChars(0, len, strBuf, index);
                index += len;
            }
        }

        // After reporting and logging, it always throws UnsupportedOperationException, so no
        // caller continues past a failed check.
        BuiltInSelfTest.TAINTING.failIfEnabled(new String(strBuf));
        ConsoleLogger.getInstance().severe(Messages.TAINTING_SELF_TEST_FAILURE);
        throw new UnsupportedOperationException(Messages.TAINTING_SELF_TEST_FAILURE);
    }
}
