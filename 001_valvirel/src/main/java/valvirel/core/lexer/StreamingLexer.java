/*
 * Feeds chunks of a character stream to a subclass's lex(DataWrapper) and carries unfinished input
 * from one chunk to the next. Each call wraps the requested range in one reused wrapper. If the
 * previous call ended INCOMPLETE, the saved tail and its taint data are first joined with the new
 * range into a fresh wrapper. An INCOMPLETE result stores everything from the wrapper's offset to
 * its end for the next call, and any other result drops the stored tail. A throwable raised while
 * lexing is reported to the lexing self-test when that test is enabled, then rethrown.
 */
package valvirel.core.lexer;

import java.util.Arrays;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.tainting.TaintData;
import valvirel.core.utils.UnsafeUtils;

public abstract class StreamingLexer {

    private final StringDataWrapperFactory stringDataWrapperFactory;
    /**
     * Reused for every call of lex(String, ...); wrap resets its bounds and modified flag each
     * time, so it holds only the current chunk.
     */
    private final StringDataWrapper stringWrapper;
    /**
     * Tail left unconsumed by the last INCOMPLETE result, always wrapped from index 0; null when
     * nothing is pending.
     */
    private DataWrapper bufferDataWrapper;

    public StreamingLexer(StringDataWrapperFactory stringDataWrapperFactory) {
        this.stringDataWrapperFactory = stringDataWrapperFactory;
        stringWrapper = stringDataWrapperFactory.newStringDataWrapper();
    }

    /**
     * The end argument is a length added to offset: for buffer "abcdef", offset 2 and end 3, the
     * wrapped range is indices 2 to 5. An empty buffer or a range past the buffer's length is not
     * lexed and yields PASS, and any stored tail stays in place.
     */
    public final Result lex(String buffer, int offset, int end, TaintData[] taintData) {
        Result result = Result.PASS;
        int bufferLength = buffer.length();
        final DataWrapper wrapper;

        end += offset;

        if (bufferLength > 0 && end <= bufferLength) {
            wrapper = stringWrapper.wrap(buffer, offset, end, taintData);

            result = consumeResult(wrapper);
        }

        return result;
    }

    public abstract Result lex(DataWrapper dataWrapper);

    private Result consumeResult(DataWrapper dataWrapper) {
        try {
            if (bufferDataWrapper == null) { //no remains to take care
                Result result = lex(dataWrapper);

                // Only an unmodified PASS takes this shortcut; INCOMPLETE must still store its
                // tail, and a modified PASS must become a modified result.
                if (Result.PASS == result && !dataWrapper.modified) {
                    return result;
                }

                return checkResult(dataWrapper, result);
            }

            return lexWithBufferedData(dataWrapper);
        } catch (final Throwable throwable) {
            return lexFailed(dataWrapper, throwable);
        }
    }

    private Result lexFailed(DataWrapper dataWrapper, Throwable t) {
        if (BuiltInSelfTest.LEXING.isEnabled()) {
            BuiltInSelfTest.LEXING.fail(t);
        }

        // rethrow the original throwable unchanged
        throw UnsafeUtils.throwException(t);
    }

    private Result checkResult(DataWrapper dataWrapper, Result result) {
        // INCOMPLETE keeps the tail for the next chunk; whatever the lexer consumed before
        // stopping is reported through getCompletedData.
        if (Result.INCOMPLETE == result) {
            bufferData(dataWrapper);
            result = getCompletedData(dataWrapper, result);
        } else {
            if (Result.PASS == result && dataWrapper.modified) {
                result = Result.makeModified(dataWrapper);
            }

            // Any result other than INCOMPLETE means a stored tail, which is already part of this
            // wrapper, was consumed, so it must not be joined again.
            clearBuffer();
        }

        return result;
    }

    private Result getCompletedData(DataWrapper dataWrapper, Result result) {
        // Counts the chars consumed before the lexer stopped. For example, start 0 and offset 7
        // give 7 and a partial result for indices 0 to 7, while 0 keeps plain INCOMPLETE.
        int wrappedDataSize = dataWrapper.offset - dataWrapper.start;

        if (wrappedDataSize > 0) {
            result = Result.getPartialCompleted(dataWrapper, dataWrapper.start, dataWrapper.offset);
        }
        return result;
    }

    private Result lexWithBufferedData(DataWrapper dataWrapper) {
        final DataWrapper composedWrapper = appendToBufferedData(dataWrapper);
        return checkResult(composedWrapper, lex(composedWrapper));
    }

    private void bufferData(DataWrapper dataWrapper) {
        //Strings have no clue about lexer offset and end, so we need to get a substring here
        String remains = dataWrapper.toString(dataWrapper.offset, dataWrapper.end);

        //Taint data have clue about lexer offset and end, so we can just copy over on the end
        TaintData[] taintData = dataWrapper.getTaintData();
        if (null != taintData) {
            // The copy uses the same indices as the substring, so index 0 of the new array lines
            // up with the tail's first character.
            taintData = Arrays.copyOfRange(taintData, dataWrapper.offset, dataWrapper.end);
        }

        bufferDataWrapper = stringDataWrapperFactory.newStringDataWrapper()
                .wrap(remains, 0, remains.length(), taintData);
    }

    /**
     * Joins the stored tail's offset-to-end range with the new data's offset-to-end range. A taint
     * array is built only when either side has one. It is sized to the joined text, holds the
     * tail's entries first and the new entries from the tail's length on, and leaves null slots
     * for a side without taint. For example, a 3-char tail and 4 new chars give 7 slots, with the
     * new taint at 3 to 6.
     */
    private DataWrapper appendToBufferedData(DataWrapper data) {
        if (bufferDataWrapper != null) {
            String buffered = bufferDataWrapper.toString(bufferDataWrapper.offset, bufferDataWrapper.end);

            String joinedData = buffered.concat(data.toString(data.offset, data.end));
            TaintData[] mergedTaintData = null;
            if (null != bufferDataWrapper.getTaintData() || null != data.getTaintData()) {
                mergedTaintData = new TaintData[joinedData.length()];

                TaintData[] bufferedTaintData = bufferDataWrapper.getTaintData();
                if (null != bufferedTaintData) {
                    System.arraycopy(bufferedTaintData, bufferDataWrapper.offset, mergedTaintData, 0,
                            bufferDataWrapper.end - bufferDataWrapper.offset);
                }

                TaintData[] newTaintData = data.getTaintData();
                if (null != newTaintData) {
                    System.arraycopy(newTaintData, data.offset, mergedTaintData, buffered.length(),
                            data.end - data.offset);
                }
            }

            data = stringDataWrapperFactory.newStringDataWrapper()
                    .wrap(joinedData, 0, joinedData.length(), mergedTaintData);

            // Marks the lexed text as differing from the caller's chunk, so checkResult turns a
            // PASS into a modified result.
            data.modified = true;
        }
        return data;
    }

    private void clearBuffer() {
        bufferDataWrapper = null;
    }
}
