/*
 * Wraps the tainting StringBuilder trampoline in a self-test. Each overridden operation is
 * forwarded to the implementation given to setImpl, and any Throwable it raises is rethrown
 * through TaintDebugger.testFailed. Before that, the catch block replays the same operation on a
 * plain copy of the builder, so an exception the untainted call would also throw (a bad index, a
 * null builder) propagates instead. For repeat and reverse, an expected result is first computed
 * on a copy and then compared with the tainted result through TaintDebugger.testEquals. setImpl
 * has to run before any operation; otherwise taintImpl is null and each call's
 * NullPointerException is reported as a test failure.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBuilderTrampoline;

public final class TestStringBuilderTrampolineImpl extends StringBuilderTrampoline
{
    /**
     * The tainting implementation under test. It is null until setImpl runs and is
     * package-private, so other code in this package can reach it.
     */
    StringBuilderTrampolineImpl taintImpl;

    /**
     * Expects the inherited impl to refer to this object already while the constructor runs, so
     * the instance has to be installed as the trampoline's active implementation before or during
     * construction. Otherwise the TAINTING self-test is reported as failed.
     */
    public TestStringBuilderTrampolineImpl()
    {
        if (impl != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.StringBuilder testing is enabled");
    }

    /**
     * One-shot setter: a second call, even with the same object, reports a TAINTING self-test
     * failure. The new value is still assigned afterwards if fail returns.
     */
    public final void setImpl(StringBuilderTrampolineImpl taintImpl)
    {
        if (this.taintImpl != null) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }

        this.taintImpl = taintImpl;
    }

    // The catch blocks replay the operation on a copy, so an exception the plain
    // StringBuilder would throw as well surfaces instead of a test failure.
    private static StringBuilder copy(StringBuilder builder)
    {
        if (builder == null) {
            return null;
        } else {
            return new StringBuilder(builder);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder builder, String value)
    {
        // Any Throwable from the tainted call, Errors included, counts as a defect of the tainting
        // code unless the replay in the catch block throws first.
        try {
            return taintImpl.append_StringImpl(builder, value);
        } catch (Throwable t) {
            // For a null builder, copy returns null, so this replay throws NullPointerException
            // just as the plain call would, and that exception replaces the test failure.
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder value)
    {
        try {
            return taintImpl.append_StringBuilderImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder builder, StringBuffer value)
    {
        try {
            return taintImpl.append_StringBufferImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence value)
    {
        try {
            return taintImpl.append_CharSequenceImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder builder, CharSequence value, int start, int end)
    {
        try {
            return taintImpl.append_CharSequenceImpl(builder, value, start, end);
        } catch (Throwable t) {
            // The replay uses the same start and end, so an invalid range such as start 3 and end
            // 1 escapes as the IndexOutOfBoundsException the caller would get from the plain
            // StringBuilder.
            copy(builder).append(value, start, end);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder builder, String value, int offset, int offsetEnd)
    {
        try {
            return taintImpl.append_StringImpl(builder, value, offset, offsetEnd);
        } catch (Throwable t) {
            copy(builder).append(value, offset, offsetEnd);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder builder, StringBuilder value, int offset, int offsetEnd)
    {
        try {
            return taintImpl.append_StringBuilderImpl(builder, value, offset, offsetEnd);
        } catch (Throwable t) {
            copy(builder).append(value, offset, offsetEnd);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] value)
    {
        try {
            return taintImpl.append_charArrayImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder builder, char[] value, int offset, int len)
    {
        try {
            return taintImpl.append_charArrayImpl(builder, value, offset, len);
        } catch (Throwable t) {
            // Here the range is offset plus length, not start and end. Offset 2 with len 5 on a
            // 4-element array reaches index 7, so the plain call throws as well, and so does this
            // replay.
            copy(builder).append(value, offset, len);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder builder, boolean value)
    {
        try {
            return taintImpl.append_booleanImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder builder, char value)
    {
        try {
            return taintImpl.append_charImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder builder, int value)
    {
        try {
            return taintImpl.append_intImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder builder, long value)
    {
        try {
            return taintImpl.append_longImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder builder, float value)
    {
        try {
            return taintImpl.append_floatImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder builder, double value)
    {
        try {
            return taintImpl.append_doubleImpl(builder, value);
        } catch (Throwable t) {
            copy(builder).append(value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder builder, int codePoint)
    {
        try {
            return taintImpl.appendCodePointImpl(builder, codePoint);
        } catch (Throwable t) {
            // An invalid code point, for example a negative value, makes the plain appendCodePoint
            // throw IllegalArgumentException, which then propagates from this replay.
            copy(builder).appendCodePoint(codePoint);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder builder, int start, int end)
    {
        try {
            return taintImpl.deleteImpl(builder, start, end);
        } catch (Throwable t) {
            // The plain delete clamps an end beyond the length. On a 5-char builder, delete(2,
            // 100) therefore succeeds and the failure is reported, while delete(-1, 2) throws
            // here.
            copy(builder).delete(start, end);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder builder, int index)
    {
        try {
            return taintImpl.deleteCharAtImpl(builder, index);
        } catch (Throwable t) {
            copy(builder).deleteCharAt(index);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder builder, int start, int end, String str)
    {
        try {
            return taintImpl.replace_StringImpl(builder, start, end, str);
        } catch (Throwable t) {
            copy(builder).replace(start, end, str);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int index, char[] value, int offset, int len)
    {
        try {
            return taintImpl.insert_charArrayImpl(builder, index, value, offset, len);
        } catch (Throwable t) {
            copy(builder).insert(index, value, offset, len);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder builder, int offset, String value)
    {
        try {
            return taintImpl.insert_StringImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder builder, int offset, char[] value)
    {
        try {
            return taintImpl.insert_charArrayImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int dstOffset, CharSequence value)
    {
        try {
            return taintImpl.insert_CharSequenceImpl(builder, dstOffset, value);
        } catch (Throwable t) {
            copy(builder).insert(dstOffset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder builder, int dstOffset, CharSequence value, int start, int end)
    {
        try {
            return taintImpl.insert_CharSequenceImpl(builder, dstOffset, value, start, end);
        } catch (Throwable t) {
            copy(builder).insert(dstOffset, value, start, end);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder builder, int offset, boolean value)
    {
        try {
            return taintImpl.insert_booleanImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder builder, int offset, char value)
    {
        try {
            return taintImpl.insert_charImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder builder, int offset, int value)
    {
        try {
            return taintImpl.insert_intImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder builder, int offset, long value)
    {
        try {
            return taintImpl.insert_longImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder builder, int offset, float value)
    {
        try {
            return taintImpl.insert_floatImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder builder, int offset, double value)
    {
        try {
            return taintImpl.insert_doubleImpl(builder, offset, value);
        } catch (Throwable t) {
            copy(builder).insert(offset, value);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, CharSequence sequence, int count)
    {
        // The reference result is taken on a copy before builder is handed to the tainted
        // implementation, so both runs start from the same content. Because this line sits outside
        // the try, an exception from the reference call propagates directly and taintImpl is never
        // called.
        StringBuilder toTest = StringBuilderTrampolineImpl.stringBuilderRepeat.invoke(copy(builder), sequence, count);
        try {
            StringBuilder result = taintImpl.repeatImpl(builder, sequence, count);

            // If testEquals throws, that Throwable is caught below and also goes through
            // testFailed. The catch has no replay because the reference run has already happened.
            TaintDebugger.testEquals(toTest, result);
            return result;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, char c, int count)
    {
        // As in the CharSequence variant, the expected result comes from a copy before the tainted
        // call and outside the try.
        StringBuilder toTest = StringBuilderTrampolineImpl.stringBuilderRepeatC.invoke(copy(builder), c, count);
        try {
            builder = taintImpl.repeatImpl(builder, c, count);

            TaintDebugger.testEquals(toTest, builder);
            return builder;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder repeatImpl(StringBuilder builder, int cp, int count)
    {
        // Same pattern, here with an int code point; an exception from the reference invoke
        // escapes before the tainted path runs.
        StringBuilder toTest = StringBuilderTrampolineImpl.stringBuilderRepeatI.invoke(copy(builder), cp, count);
        try {
            builder = taintImpl.repeatImpl(builder, cp, count);

            TaintDebugger.testEquals(toTest, builder);
            return builder;
        } catch (Throwable t) {
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder builder)
    {
        // The expected reversal is built on a copy before the tainted reverse sees builder. For a
        // null builder, the NullPointerException is thrown here, outside the try.
        StringBuilder toTest = copy(builder).reverse();
        try {
            builder = taintImpl.reverseImpl(builder);

            TaintDebugger.testEquals(toTest, builder);
            return builder;
        } catch (Throwable t) {
            // If testEquals failed after the tainted call returned, builder already refers to the
            // tainted result, and this replay runs on a copy of that.
            copy(builder).reverse();
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    public String toStringImpl(StringBuilder builder)
    {
        try {
            return taintImpl.toStringImpl(builder);
        } catch (Throwable t) {
            // The replay has no index arguments, so it throws only for a null builder. For any
            // other builder, a throw from the tainted toString is reported as a failure.
            copy(builder).toString();
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected String substringImpl(StringBuilder builder, int begin, int end)
    {
        try {
            return taintImpl.substringImpl(builder, begin, end);
        } catch (Throwable t) {
            // The plain substring rejects begin greater than end or end beyond the length, for
            // example substring(2, 9) on a 5-char builder, and this replay lets that exception
            // surface.
            copy(builder).substring(begin, end);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder builder, int begin, int end)
    {
        try {
            return taintImpl.subSequenceImpl(builder, begin, end);
        } catch (Throwable t) {
            copy(builder).subSequence(begin, end);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected String substringImpl(StringBuilder builder, int begin)
    {
        try {
            return taintImpl.substringImpl(builder, begin);
        } catch (Throwable t) {
            copy(builder).substring(begin);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected void setCharAtImpl(StringBuilder builder, int index, char ch)
    {
        try {
            taintImpl.setCharAtImpl(builder, index, ch);
        } catch (Throwable t) {
            // An index outside 0 to length minus 1 makes the plain setCharAt throw during this
            // replay, before the failure is reported.
            copy(builder).setCharAt(index, ch);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected void setLengthImpl(StringBuilder builder, int newLength)
    {
        try {
            taintImpl.setLengthImpl(builder, newLength);
        } catch (Throwable t) {
            // A negative newLength makes the plain setLength throw here. Growing or shrinking to a
            // valid length only changes the copy, so the tainted failure is reported.
            copy(builder).setLength(newLength);
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder builder)
    {
        try {
            taintImpl.trimToSizeImpl(builder);
        } catch (Throwable t) {
            // trimToSize takes no arguments, so this replay throws only when builder is null.
            copy(builder).trimToSize();
            throw TaintDebugger.testFailed(t);
        }
    }

    @Override
    protected void getCharsImpl(StringBuilder builder, int srcBegin, int srcEnd, char[] dst, int dstBegin)
    {
        try {
            taintImpl.getCharsImpl(builder, srcBegin, srcEnd, dst, dstBegin);
        } catch (Throwable t) {
            // Only the builder is copied, so with valid bounds this replay writes characters into
            // the caller's dst before the failure is reported. With invalid bounds or a null dst,
            // it throws as the plain getChars would.
            copy(builder).getChars(srcBegin, srcEnd, dst, dstBegin);
            throw TaintDebugger.testFailed(t);
        }
    }
}
