/*
 * Wraps the regular taint-tracking String trampoline as a self-check. Each override forwards to
 * taintImpl, and any throwable is turned into a failure through TaintDebugger.testFailed. For
 * replace with CharSequence arguments, repeat, translateEscapes, split, indent and stripIndent,
 * the plain result is computed first and compared with the tainted result through
 * TaintDebugger.testEquals. For many of the other methods, a failure makes the code re-run the
 * matching plain String method first. An exception the JDK itself would throw for the same
 * arguments then escapes unchanged, and only failures specific to the delegate are reported.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.agent.config.DebugOptionsAgentConfig;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.ConsoleLogger;
import valvirel.core.trampolines.StringTrampoline;
import valvirel.core.utils.StringInternals;

/**
 * <p>
 *     A test implementation of StringTrampoline.
 *     Every call is delegated to the regular StringTrampolineImpl; where possible the result is compared
 *     to the plain java.lang.String result, and any failure is reported through TaintDebugger.
 * </p>
 */
public class TestStringTrampolineImpl extends StringTrampoline {

    /**
     * Delegate that does the real taint work. It stays null until setImpl runs, so an earlier call
     * fails inside its try with a NullPointerException and is handled like any other delegate
     * failure.
     */
    StringTrampolineImpl taintImpl;

    /**
     * The identity check runs after the superclass constructor has finished, so impl must already
     * refer to this object by then, or the tainting self-test is failed.
     */
    public TestStringTrampolineImpl() {
        // this instance must be the one installed as StringTrampoline.impl
        if (impl != this) {
            BuiltInSelfTest.TAINTING.fail("testing error");
        }
        ConsoleLogger.getInstance().debug(DebugOptionsAgentConfig.BUILT_IN_SELF_TEST, "tainted java.lang.String testing is enabled");
    }

    public final void setImpl(final StringTrampolineImpl taintImpl) {
        // The delegate may be set only once; a call made when one is already present fails the
        // tainting self-test.
        if (this.taintImpl != null) BuiltInSelfTest.TAINTING.fail("testing error");
        this.taintImpl = taintImpl;
    }

    @Override protected final CharSequence subSequenceImpl(final String $this, final int beginIndex, final int endIndex) {
        try {
            return this.taintImpl.subSequenceImpl($this, beginIndex, endIndex);
        } catch (final Throwable e) {
            // Re-running the plain method lets argument errors, such as an out-of-range
            // beginIndex, escape as the JDK's own exception. testFailed is reached only when the
            // plain call succeeds, which means the failure came from the taint code.
            $this.subSequence(beginIndex, endIndex);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String substringImpl(final String $this, final int beginIndex) {
        try {
            return this.taintImpl.substringImpl($this, beginIndex);
        } catch (final Throwable e) {
            $this.substring(beginIndex);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String substringImpl(final String $this, final int beginIndex, final int endIndex) {
        try {
            return this.taintImpl.substringImpl($this, beginIndex, endIndex);
        } catch (final Throwable e) {
            $this.substring(beginIndex, endIndex);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String concatImpl(final String $this, final String str) {
        try {
            return this.taintImpl.concatImpl($this, str);
        } catch (final Throwable e) {
            // Same re-run pattern: a null str makes String.concat throw its own
            // NullPointerException before testFailed is reached.
            $this.concat(str);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String replaceImpl(final String $this, final CharSequence target, final CharSequence replacement) {
        // This is computed outside the try, so an exception from the plain replace, for example a
        // null target, propagates as it is. A throwing testEquals sits inside the try and is
        // therefore also wrapped by testFailed.
        final String expected = $this.replace(target, replacement);
        try {
            final String actual = this.taintImpl.replaceImpl($this, target, replacement);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String replaceImpl(final String $this, final char oldChar, final char newChar) {
        try {
            return this.taintImpl.replaceImpl($this, oldChar, newChar);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String repeatImpl(final String $this, final int count) {
        // The expected value comes from the stringRepeat accessor kept on StringTrampolineImpl. It
        // is taken before the try, so an exception the accessor raises is not turned into a test
        // failure.
        final String expected = StringTrampolineImpl.stringRepeat.invoke($this, count);
        try {
            final String actual = this.taintImpl.repeatImpl($this, count);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String translateEscapesImpl(final String $this) {
        final String expected = StringTrampolineImpl.translateEscapes.invoke($this);
        try {
            final String actual = this.taintImpl.translateEscapesImpl($this);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String[] splitImpl(final String $this, final String regex, final int limit) {
        // Plain split gives the reference array. For "a,b,," with regex ",", a limit of 0 drops
        // the trailing empty strings and yields [a, b], while -1 keeps them as [a, b, , ]. The
        // delegate must produce the same elements. An invalid regex throws PatternSyntaxException
        // here, before the try.
        final String[] expected = $this.split(regex, limit);
        try {
            final String[] actual = this.taintImpl.splitImpl($this, regex, limit);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String[] splitImpl(final String $this, final String regex) {
        final String[] expected = $this.split(regex);
        try {
            final String[] actual = this.taintImpl.splitImpl($this, regex);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String trimImpl(final String $this) {
        try {
            return this.taintImpl.trimImpl($this);
        } catch (final Throwable e) {
            $this.trim();
            throw TaintDebugger.testFailed(e);
        }
    }

    /**
     * Only a NullPointerException triggers the plain re-run: with a null $this, intern() throws
     * its own NullPointerException, which escapes. Any other throwable goes straight to
     * testFailed.
     */
    @Override protected String internImpl(final String $this) {
        try {
            return this.taintImpl.internImpl($this);
        } catch (final NullPointerException e) {
            $this.intern();
            throw TaintDebugger.testFailed(e);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String toLowerCaseImpl(final String $this) {
        try {
            return this.taintImpl.toLowerCaseImpl($this);
        } catch (final Throwable e) {
            $this.toLowerCase();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String toUpperCaseImpl(final String $this) {
        try {
            return this.taintImpl.toUpperCaseImpl($this);
        } catch (final Throwable e) {
            $this.toUpperCase();
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String toLowerCaseImpl(final String $this, final Locale locale) {
        try {
            // The re-run passes the same locale, so a null locale surfaces as the JDK's own
            // exception rather than a test failure.
            return this.taintImpl.toLowerCaseImpl($this, locale);
        } catch (final Throwable e) {
            $this.toLowerCase(locale);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected final String toUpperCaseImpl(final String $this, final Locale locale) {
        try {
            return this.taintImpl.toUpperCaseImpl($this, locale);
        } catch (final Throwable e) {
            $this.toUpperCase(locale);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected char[] toCharArrayImpl(final String $this) {
        try {
            // The methods from here through getCharsImpl run no plain counterpart, so every
            // throwable from the delegate, including index errors, is reported through testFailed.
            return this.taintImpl.toCharArrayImpl($this);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected void propagateTaintToBytes(final String $this, final byte[] bytes, final Charset charset) {
        try {
            this.taintImpl.propagateTaintToBytes($this, bytes, charset);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected void getBytesImpl(final String $this, final int srcBegin, final int srcEnd, final byte[] dst, final int dstBegin) {
        try {
            this.taintImpl.getBytesImpl($this, srcBegin, srcEnd, dst, dstBegin);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected void getCharsImpl(final String $this, final int srcBegin, final int srcEnd, final char[] dst, final int dstBegin) {
        try {
            this.taintImpl.getCharsImpl($this, srcBegin, srcEnd, dst, dstBegin);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String valueOfImpl(final char[] chars, final int offset, final int count) {
        try {
            return this.taintImpl.valueOfImpl(chars, offset, count);
        } catch (final Throwable e) {
            // For chars of length 3, offset 2 and count 5, the plain call throws an
            // IndexOutOfBoundsException itself, so bad ranges surface as the JDK's error instead
            // of a test failure.
            String.valueOf(chars, offset, count);
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected Object linesImpl(final String $this) {
        // the backing byte array must match the string's coder and length
        if (! StringInternals.CHAR_CODED_STRING) {
            // Latin-1 coded strings use one byte per char and others use two. "abc" therefore
            // needs 3 bytes as Latin-1 and 6 otherwise. The check is skipped when
            // StringInternals.CHAR_CODED_STRING is set.
            final int bytesPerChar = StringInternals.isLatin1Coded($this) ? 1 : 2;
            if (StringInternals.getByteValue($this).length != bytesPerChar * $this.length()) {
                // A mismatch is reported with the string itself, and the call then still proceeds
                // to the delegate.
                TaintDebugger.testFailed($this);
            }
        }
        try {
            return this.taintImpl.linesImpl($this);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String indentImpl(final String $this, final int n) {
        // Same expected-then-compare pattern as repeatImpl, using the stringIndent accessor, with
        // n passed unchanged to both sides.
        final String expected = StringTrampolineImpl.stringIndent.invoke($this, n);
        try {
            final String actual = this.taintImpl.indentImpl($this, n);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String stripIndentImpl(final String $this) {
        final String expected = StringTrampolineImpl.stringStripIndent.invoke($this);
        try {
            final String actual = this.taintImpl.stripIndentImpl($this);
            TaintDebugger.testEquals(expected, actual);
            return actual;
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String joinImpl(final CharSequence delim, final CharSequence... elements) {
        try {
            // Join results are not compared with a plain join; only the delegate runs, and its
            // failures go to testFailed.
            return this.taintImpl.joinImpl(delim, elements);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override protected String joinImpl(final CharSequence delim, final Iterable<? extends CharSequence> elements) {
        try {
            return this.taintImpl.joinImpl(delim, elements);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

}
