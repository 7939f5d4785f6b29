/*
 * Runs a StringBuffer tainting trampoline as a built-in self test by extending the trampoline and
 * forwarding every operation to the taintImpl installed through test. When the tainted call
 * throws, the same operation is rerun with plain StringBuffer methods on a copy of the buffer, and
 * only then is the error rethrown through TaintDebugger.testFailed. If the plain rerun throws
 * first, for example on an index error, that JDK exception escapes in place of a test failure, and
 * the caller's buffer is left unchanged. The repeat and reverse overrides also build the expected
 * result up front and compare it with the tainted result through TaintDebugger.testEquals.
 */
package valvirel.core.tainting;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringBufferTrampoline;

/**
 * When the tainted call completes, each override returns its result unchanged, so this layer only
 * adds checks on top of successful calls.
 */
public final class TestStringBufferTrampolineImpl extends StringBufferTrampoline {

    /**
     * Implementation under test; it stays null until test is called, and test reports a failure if
     * it is already non-null.
     */
    StringBufferTrampolineImpl taintImpl;

    public TestStringBufferTrampolineImpl() {
        // The inherited impl field must refer to this instance; otherwise the built-in self test
        // is failed before the enabled message is logged under the BUILT_IN_SELF_TEST debug
        // option.
        if (impl != this)
            BuiltInSelfTest.TAINTING.fail("testing error");

        ConsoleLogger.getInstance().debug(
                DebugOptionsAgentConfig.BUILT_IN_SELF_TEST,
                "tainted java.lang.StringBuffer testing is enabled");
    }

    public final void test(StringBufferTrampolineImpl taintImpl) {
        // A second installation is reported as a testing error through BuiltInSelfTest.
        if (this.taintImpl != null)
            BuiltInSelfTest.TAINTING.fail("testing error");
        this.taintImpl = taintImpl;
    }

    /**
     * A copy that preserves null, so the catch paths and the expected-value computations never
     * change the caller's buffer; a null thiz gives null, and the plain rerun then throws
     * NullPointerException as a direct StringBuffer call would.
     */
    private static StringBuffer copy(StringBuffer buffer) {
        return buffer == null ? null : new StringBuffer(buffer);
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer thiz, String str) {
        try {
            return taintImpl.append_StringImpl(thiz, str);

        } catch (Throwable e) {
            // If the plain append on the copy throws, for instance for a null thiz, that exception
            // propagates and testFailed is never reached; only when the plain call succeeds is the
            // tainted error reported as a test failure.
            copy(thiz).append(str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer thiz, StringBuilder strBuilder) {
        try {
            return taintImpl.append_StringBuilderImpl(thiz, strBuilder);

        } catch (Throwable e) {
            copy(thiz).append(strBuilder);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer thiz, StringBuffer strBuffer) {
        try {
            return taintImpl.append_StringBufferImpl(thiz, strBuffer);

        } catch (Throwable e) {
            copy(thiz).append(strBuffer);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer thiz, CharSequence s) {
        try {
            return taintImpl.append_CharSequenceImpl(thiz, s);

        } catch (Throwable e) {
            copy(thiz).append(s);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer thiz, CharSequence s, int start, int end) {
        try {
            return taintImpl.append_CharSequenceImpl(thiz, s, start, end);

        } catch (Throwable e) {
            // With start 2 and end 1, the plain append(s, start, end) throws
            // IndexOutOfBoundsException on the copy, so the caller sees the JDK's own bounds error
            // instead of a self-test failure.
            copy(thiz).append(s, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer thiz, char[] str) {
        try {
            return taintImpl.append_charArrayImpl(thiz, str);

        } catch (Throwable e) {
            copy(thiz).append(str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer thiz, char[] str, int offset, int len) {
        try {
            return taintImpl.append_charArrayImpl(thiz, str, offset, len);

        } catch (Throwable e) {
            // With offset 0 and len 5 on a three-char array the plain call fails by itself, so
            // that bounds error is what leaves this method.
            copy(thiz).append(str, offset, len);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer thiz, boolean b) {
        try {
            return taintImpl.append_booleanImpl(thiz, b);

        } catch (Throwable e) {
            copy(thiz).append(b);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer thiz, char c) {
        try {
            return taintImpl.append_charImpl(thiz, c);

        } catch (Throwable e) {
            copy(thiz).append(c);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer thiz, int i) {
        try {
            return taintImpl.append_intImpl(thiz, i);

        } catch (Throwable e) {
            copy(thiz).append(i);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer thiz, long l) {
        try {
            return taintImpl.append_longImpl(thiz, l);

        } catch (Throwable e) {
            copy(thiz).append(l);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer thiz, float f) {
        try {
            return taintImpl.append_floatImpl(thiz, f);

        } catch (Throwable e) {
            copy(thiz).append(f);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer thiz, double d) {
        try {
            return taintImpl.append_doubleImpl(thiz, d);

        } catch (Throwable e) {
            copy(thiz).append(d);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer thiz, int cp) {
        try {
            return taintImpl.appendCodePointImpl(thiz, cp);

        } catch (Throwable e) {
            copy(thiz).appendCodePoint(cp);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer thiz, int start, int end) {
        try {
            return taintImpl.deleteImpl(thiz, start, end);

        } catch (Throwable e) {
            // On StringBuffer, delete with start past the length throws, while an end past the
            // length is clamped, e.g. delete(1, 99) on "abc" gives "a", so only a real tainted
            // error reaches testFailed in that case.
            copy(thiz).delete(start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer thiz, int index) {
        try {
            return taintImpl.deleteCharAtImpl(thiz, index);

        } catch (Throwable e) {
            // An index outside 0 to length minus one makes the plain deleteCharAt throw first, so
            // the JDK exception replaces the test failure.
            copy(thiz).deleteCharAt(index);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer thiz, int start, int end, String str) {
        try {
            return taintImpl.replace_StringImpl(thiz, start, end, str);

        } catch (Throwable e) {
            copy(thiz).replace(start, end, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer thiz, int index, char[] str, int offset, int len) {
        try {
            return taintImpl.insert_charArrayImpl(thiz, index, str, offset, len);

        } catch (Throwable e) {
            // Both the insertion index and the offset/len range are checked by the plain insert,
            // so either being out of range lets its exception escape.
            copy(thiz).insert(index, str, offset, len);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer thiz, int index, String str) {
        try {
            return taintImpl.insert_StringImpl(thiz, index, str);

        } catch (Throwable e) {
            copy(thiz).insert(index, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer thiz, int offset, char[] str) {
        try {
            return taintImpl.insert_charArrayImpl(thiz, offset, str);

        } catch (Throwable e) {
            copy(thiz).insert(offset, str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer thiz, int dstOffset, CharSequence s) {
        try {
            return taintImpl.insert_CharSequenceImpl(thiz, dstOffset, s);

        } catch (Throwable e) {
            copy(thiz).insert(dstOffset, s);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer thiz, int dstOffset, CharSequence s, int start, int end) {
        try {
            return taintImpl.insert_CharSequenceImpl(thiz, dstOffset, s, start, end);

        } catch (Throwable e) {
            copy(thiz).insert(dstOffset, s, start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer thiz, int offset, boolean b) {
        try {
            return taintImpl.insert_booleanImpl(thiz, offset, b);

        } catch (Throwable e) {
            copy(thiz).insert(offset, b);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer thiz, int offset, char c) {
        try {
            return taintImpl.insert_charImpl(thiz, offset, c);

        } catch (Throwable e) {
            copy(thiz).insert(offset, c);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer thiz, int offset, int i) {
        try {
            return taintImpl.insert_intImpl(thiz, offset, i);

        } catch (Throwable e) {
            copy(thiz).insert(offset, i);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer thiz, int offset, long l) {
        try {
            return taintImpl.insert_longImpl(thiz, offset, l);

        } catch (Throwable e) {
            copy(thiz).insert(offset, l);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer thiz, int offset, float f) {
        try {
            return taintImpl.insert_floatImpl(thiz, offset, f);

        } catch (Throwable e) {
            copy(thiz).insert(offset, f);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer thiz, int offset, double d) {
        try {
            return taintImpl.insert_doubleImpl(thiz, offset, d);

        } catch (Throwable e) {
            copy(thiz).insert(offset, d);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected StringBuffer repeatImpl(StringBuffer thiz, CharSequence charSequence, int count) {
        // Locks thiz so no other thread changes it between taking the expected snapshot and
        // running the tainted repeat; StringBuffer's own synchronized methods use the same
        // monitor.
        synchronized (thiz) {
            // The expected buffer comes from the stringBufferRepeat handle on
            // StringBufferTrampolineImpl, applied to a copy so thiz is untouched when the tainted
            // call runs; this happens outside the try, so an error here bypasses testFailed.
            final StringBuffer expectedResult = StringBufferTrampolineImpl.stringBufferRepeat
                    .invoke(copy(thiz), charSequence, count);

            try {
                // Reassigned so that the comparison and the return use the buffer the tainted
                // implementation produced.
                thiz = taintImpl.repeatImpl(thiz, charSequence, count);
                // For thiz "ab", repeat("xy", 2) must yield "abxyxy"; a mismatch thrown by
                // testEquals is inside the try and therefore goes through testFailed.
                TaintDebugger.testEquals(expectedResult, thiz);
                return thiz;

            } catch (Throwable e) {
                throw TaintDebugger.testFailed(e);
            }
        }
    }

    @Override
    protected StringBuffer repeatImpl(StringBuffer thiz, char chr, int count) {
        synchronized (thiz) {
            // Same pattern through the char handle: thiz "a" with chr 'b' and count 3 is expected
            // to become "abbb".
            final StringBuffer expectedResult = StringBufferTrampolineImpl.stringBufferRepeatC
                    .invoke(copy(thiz), chr, count);

            try {
                thiz = taintImpl.repeatImpl(thiz, chr, count);
                TaintDebugger.testEquals(expectedResult, thiz);
                return thiz;

            } catch (Throwable e) {
                throw TaintDebugger.testFailed(e);
            }
        }
    }

    @Override
    protected StringBuffer repeatImpl(StringBuffer thiz, int codePoint, int count) {
        synchronized (thiz) {
            // Same pattern through the code-point handle, so a supplementary code point is
            // repeated as a surrogate pair in the expected buffer.
            final StringBuffer expectedResult = StringBufferTrampolineImpl.stringBufferRepeatI
                    .invoke(copy(thiz), codePoint, count);

            try {
                thiz = taintImpl.repeatImpl(thiz, codePoint, count);
                TaintDebugger.testEquals(expectedResult, thiz);
                return thiz;

            } catch (Throwable e) {
                throw TaintDebugger.testFailed(e);
            }
        }
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer thiz) {
        synchronized (thiz) {
            // Reverse needs no handle, since the expected value is the plain reverse of a copy,
            // e.g. "abc" becomes "cba"; it is computed before the try, so a failure here is not
            // routed to testFailed.
            final StringBuffer expectedResult = copy(thiz).reverse();
            try {
                thiz = taintImpl.reverseImpl(thiz);
                TaintDebugger.testEquals(expectedResult, thiz);
                return thiz;

            } catch (Throwable e) {
                // Here thiz is still the argument if the tainted call threw, or the tainted result
                // if testEquals threw, and the plain reverse runs on a copy of whichever one it
                // is.
                copy(thiz).reverse();
                throw TaintDebugger.testFailed(e);
            }
        }
    }

    @Override
    protected String toStringImpl(StringBuffer thiz) {
        try {
            return taintImpl.toStringImpl(thiz);

        } catch (Throwable e) {
            // The plain toString on the copy surfaces a null thiz as a NullPointerException ahead
            // of the self-test failure.
            copy(thiz).toString();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected String substringImpl(StringBuffer thiz, int begin, int end) {
        try {
            return taintImpl.substringImpl(thiz, begin, end);

        } catch (Throwable e) {
            // The plain substring throws StringIndexOutOfBoundsException when begin is negative,
            // end exceeds the length or begin exceeds end, so such calls fail as the JDK would.
            copy(thiz).substring(begin, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer thiz, int start, int end) {
        try {
            return taintImpl.subSequenceImpl(thiz, start, end);

        } catch (Throwable e) {
            copy(thiz).subSequence(start, end);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected String substringImpl(StringBuffer thiz, int begin) {
        try {
            return taintImpl.substringImpl(thiz, begin);

        } catch (Throwable e) {
            copy(thiz).substring(begin);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void setCharAtImpl(StringBuffer thiz, int index, char ch) {
        try {
            taintImpl.setCharAtImpl(thiz, index, ch);
            return;

        } catch (Throwable e) {
            copy(thiz).setCharAt(index, ch);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void setLengthImpl(StringBuffer thiz, int newLength) {
        try {
            taintImpl.setLengthImpl(thiz, newLength);
            return;

        } catch (Throwable e) {
            // A negative newLength makes the plain setLength throw, so that exception escapes
            // instead of a test failure.
            copy(thiz).setLength(newLength);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer thiz) {
        try {
            taintImpl.trimToSizeImpl(thiz);
            return;

        } catch (Throwable e) {
            copy(thiz).trimToSize();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override
    protected void getCharsImpl(StringBuffer thiz, int srcBegin, int srcEnd, char dst[], int dstBegin) {
        try {
            taintImpl.getCharsImpl(thiz, srcBegin, srcEnd, dst, dstBegin);
            return;

        } catch (Throwable e) {
            // The plain getChars on the copy writes into the caller's dst array, so after a
            // tainted error dst may already hold the plain characters when testFailed's throwable
            // is thrown; bad source or destination ranges throw before that.
            copy(thiz).getChars(srcBegin, srcEnd, dst, dstBegin);
            throw TaintDebugger.testFailed(e);
        }
    }

}
