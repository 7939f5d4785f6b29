/*
 * Maps per-character taint arrays across URL encoding and decoding, and between a file path's
 * bytes and a URI string. Each method walks both texts in step and copies each source entry onto
 * the target positions that came from it. For the encode and decode pair, the width of a percent
 * escape is found by re-encoding that single character with encode, a local form-encoding routine.
 * A mismatch in those walks is logged at debug level and yields null, so callers must treat null
 * as "no mapping".
 */
package valvirel.core.tainting;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.BitSet;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Taint propagation for {@link java.net.URLEncoder} and {@link java.net.URLDecoder}.
 * Additionally, taint propagation logic for path<->URI conversions is also included.
 *
 */
final class URLCoderTainter {

    /**
     * Maps the taint data of a plain text onto its URL-encoded form.
     * Returns null if the encoded text does not match the plain text.
     */
    static TaintData[] propagateTaintingFromPlainToEncode(final TaintData[] taintData,
                                                          final String plainText,
                                                          final String encodedText,
                                                          final String charsetName) throws UnsupportedEncodingException {

        // Sized to the encoded text; positions the walk never reaches stay null, meaning
        // untainted.
        final TaintData[] encodedTaintData = new TaintData[encodedText.length()];
        // i walks the plain text and j the encoded text; the loop stops at the shorter of the
        // plain text and its taint array. Example: plain "a b" and encoded "a+b" map 0→0, 1→1
        // (space to '+'), 2→2.
        for (int i = 0, j = 0; i < plainText.length() && i < taintData.length; ++i, ++j) {
            if (encodedText.charAt(j) == '%') {
                // Escape width of this one character, e.g. 'é' under UTF-8 encodes to "%C3%A9", so
                // all six encoded positions get its taint.
                int escaped = encode(String.valueOf(plainText.charAt(i)), charsetName).length();
                if (taintData[i] != null) {
                    Arrays.fill(encodedTaintData, j, j + escaped, taintData[i]);
                }
                // Minus one because the loop's ++j supplies the last step.
                j += (escaped - 1);
                continue;
            }

            if ((encodedText.charAt(j) == plainText.charAt(i))
                    || (encodedText.charAt(j) == '+' && plainText.charAt(i) == ' ')) {

                // A null source entry is copied as null, leaving the position untainted.
                encodedTaintData[j] = taintData[i];
                continue;
            }

            // Any other pairing means the texts do not correspond, so no mapping is returned.
            return recordError("URLEncodeDecodeTaintUtils.encode() found a case that was not expected.",
                    plainText, encodedText, charsetName);
        }

        return encodedTaintData;
    }

    /**
     * Maps the taint data of a URL-encoded text onto its decoded form.
     * Returns null if the decoded text does not match the encoded text.
     */
    static TaintData[] propagateTaintingFromEncoded(final TaintData[] taintData,
                                                    final String encodedText,
                                                    final String plainText,
                                                    final String encoding) throws UnsupportedEncodingException {

        // Sized to the decoded text; the loop is bounded by the encoded taint array on the j side.
        final TaintData[] dataAfter = new TaintData[plainText.length()];

        for (int i = 0, j = 0; i < plainText.length() && j < taintData.length; ++i, ++j) {
            // '%' counts as an escape only when two characters follow it; a trailing "%" or "%4"
            // falls through to the literal comparison.
            if (encodedText.charAt(j) == '%' && j < encodedText.length() - 2) {
                int unescaped = encode(String.valueOf(plainText.charAt(i)), encoding).length();
                int threeCharEscape = 3;
                // At least three positions are consumed. A character that encode leaves as itself
                // (e.g. "%41" decoding to 'A', whose encode length is 1) still spans a full "%XX".
                int escaped = Math.max(threeCharEscape, unescaped);

                // The first non-null taint among the escape's characters becomes the decoded
                // character's taint, so a partly tainted escape taints the character.
                for (int k = j; k < j + escaped; k++) {
                    if (taintData[k] != null) {
                        dataAfter[i] = taintData[k];
                        break;
                    }
                }

                j += escaped - 1;
                continue;
            }

            if ((plainText.charAt(i) == encodedText.charAt(j))
                    || (plainText.charAt(i) == ' ' && encodedText.charAt(j) == '+')) {

                dataAfter[i] = taintData[j];
                continue;
            }

            return recordError("URLEncodeDecodeTaintUtils.decode() found a case that was not expected.",
                    encodedText, plainText, encoding);
        }

        return dataAfter;
    }

    /**
     * Walks both inputs from their ends after skipping a trailing '/' on each, so the tails line
     * up and any URI prefix before the path stays null. Each path byte maps to one URI character,
     * or to a "%XX" triple. Example: path "a b" and URI ending "a%20b": 'b'→'b', ' '→"%20",
     * 'a'→'a'.
     */
    static TaintData[] propagateTaintFromPathToUri(final byte[] path, final TaintData[] pathTaintData, final String uri) {

        int pathIndex = pathTaintData.length - 1;
        int uriTaintDataIndex = uri.length() - 1;

        if ('/' == path[path.length - 1]) {
            pathIndex--;
        }

        if ('/' == uri.charAt(uriTaintDataIndex)) {
            uriTaintDataIndex--;
        }

        final TaintData[] uriTaintData = new TaintData[uri.length()];

        while (pathIndex >= 0) {
            TaintData currentTaintData = pathTaintData[pathIndex--];
            // A byte maps to a triple when the character two places left of the cursor is '%'.
            if ((uriTaintDataIndex - 2 >= 0) && ('%' == uri.charAt(uriTaintDataIndex - 2))) {
                if (currentTaintData != null) {
                    uriTaintData[uriTaintDataIndex    ] = currentTaintData;
                    uriTaintData[uriTaintDataIndex - 1] = currentTaintData;
                    uriTaintData[uriTaintDataIndex - 2] = currentTaintData;
                }
                uriTaintDataIndex -= 3;
                continue;
            }

            uriTaintData[uriTaintDataIndex--] = currentTaintData;
        }

        return uriTaintData;
    }

    static TaintData[] propagateTaintFromUriToPath(final String uri, final TaintData[] uriTaintData, final byte[] path) {

        // The first eight URI characters are skipped as the scheme prefix before the path starts.
        final int pathPrefixLength = 8; // "file:///"

        // A taint array that does not match the URI length is rejected with null, without logging.
        if (uri.length() != uriTaintData.length) {
            return null;
        }

        final TaintData[] pathTaintData = new TaintData[path.length];

        for (int i = 0, j = pathPrefixLength; i < path.length && j < uri.length(); i++, j++) {
            pathTaintData[i] = uriTaintData[j];
            final char uriChar = uri.charAt(j);
            if ('/' == uriChar) {
                // A run of slashes in the URI collapses onto a single path byte.
                while (j + 1 < uri.length() && '/' == uri.charAt(j + 1)) {
                    j += 1;
                }
            } else if ('%' == uriChar) {
                j += 2;
            }
        }

        return pathTaintData;
    }

    /**
     * Logs both texts and the charset, then returns null so callers can return its result
     * directly.
     */
    private static TaintData[] recordError(final String msg,
                                           final String plainText,
                                           final String encodedText,
                                           final String encoding) {

        VMLog.debug(LogCategory.TAINTING, msg
                + " textBefore:" + plainText
                + " textAfter:" + encodedText
                + " ecoding:" + encoding);
        return null;
    }

    /**
     * Characters that encode writes unescaped. Indexes past the set's range read as false, so
     * every non-ASCII character is escaped.
     */
    static final BitSet dontNeedEncoding;
    /**
     * Equals 32; subtracting it turns the lowercase hex letters from Character.forDigit into
     * uppercase.
     */
    static final int caseDiff = ('a' - 'A');

    static {

        dontNeedEncoding = new BitSet(256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' '); /* encoding a space to a + is done
                                    * in the encode() method */
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');

    }

    /**
     * Translates a string into <code>x-www-form-urlencoded</code>
     * format. This method uses the specified encoding scheme to obtain
     * the bytes for unsafe characters.
     *
     * @param   s   <code>String</code> to be translated.
     * @param   enc   The name of a supported character encoding.
     * @return  the translated <code>String</code>.
     * @exception  NullPointerException if <code>s</code> or
     *     <code>enc</code> is <code>null</code>.
     * @exception  UnsupportedEncodingException
     *            If the named encoding is not supported
     */
    static String encode(String s, String enc) throws UnsupportedEncodingException {

        // Tracks whether any character changed, so an unchanged input is returned as the same
        // String.
        boolean needToChange = false;
        StringBuffer out = new StringBuffer(s.length());
        CharArrayWriter charArrayWriter = new CharArrayWriter();

        if (enc == null)
            throw new NullPointerException("charsetName");

        Charset charset;
        try {
            // Both illegal and unsupported charset names are reported as
            // UnsupportedEncodingException.
            charset = Charset.forName(enc);
        } catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(enc);
        } catch (UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(enc);
        }

        for (int i = 0; i < s.length();) {
            int c = (int) s.charAt(i);
            if (dontNeedEncoding.get(c)) {
                if (c == ' ') {
                    c = '+';
                    needToChange = true;
                }
                out.append((char)c);
                i++;
            } else {
                // convert to external encoding before hex conversion
                do {
                    // Gathers the whole run of characters needing escape, so a surrogate pair is
                    // converted to bytes as one code point.
                    charArrayWriter.write(c);
                    /*
                     * If this character represents the start of a Unicode
                     * surrogate pair, then pass in two characters. A lone
                     * surrogate is treated as if it were any other character.
                     */
                    if (c >= 0xD800 && c <= 0xDBFF) {
                        if ( (i+1) < s.length()) {
                            int d = (int) s.charAt(i+1);
                            if (d >= 0xDC00 && d <= 0xDFFF) {
                                charArrayWriter.write(d);
                                i++;
                            }
                        }
                    }
                    i++;
                } while (i < s.length() && !dontNeedEncoding.get((c = (int) s.charAt(i))));

                charArrayWriter.flush();
                String str = new String(charArrayWriter.toCharArray());
                // Each byte of the run becomes "%XX". Example: byte 0xC3 gives high nibble 'c',
                // uppercased to 'C', then low nibble '3'.
                byte[] ba = str.getBytes(charset);
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= caseDiff;
                    }
                    out.append(ch);
                }
                // Clears the buffer so the next run starts empty.
                charArrayWriter.reset();
                needToChange = true;
            }
        }

        return (needToChange? out.toString() : s);
    }
}
