/*
 * Turns the lines of a multipart body into MultiPartData objects, taking one line's bytes per
 * parse call. The caller passes the current part and gets back either that same part, updated, or
 * a fresh empty part when a boundary line follows a populated part. The caller must therefore feed
 * lines in order and keep using the returned object. Each line is decoded as UTF-8 and tested in a
 * fixed order: bare CRLF, boundary, Content-Disposition header, Content-Type header, then body.
 * The private helpers pull the quoted name and filename values and the content type out of the
 * header lines.
 */
package valvirel.core.security.multipart;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;

public class MultiPartDataParser {

    /**
     * Both patterns are matched against the trimmed line: dashes, then letters or digits, e.g.
     * "----abc123". The end form adds a trailing "--", as in "----abc123--", which the start form
     * rejects.
     */
    private static final Pattern START_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+$");
    private static final Pattern END_BOUNDARY = Pattern.compile("^(-)+([0-9a-zA-Z])+(--)$");

    private static final String RETURN = "\r\n";
    private static final String PARAM_NAME = "name=";
    private static final String FILE_NAME = "filename=";
    private static final String CONTENT_DISPOSITION = "Content-Disposition: ";
    private static final String CONTENT_TYPE = "Content-Type: ";

    public static MultiPartData parse(final MultiPartData data,
                                      final byte[] bs) {
        if (bs == null)
            return data;

        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            String line = new String(bs, "UTF-8");

            // return character
            if (RETURN.equals(line))
                return data;

            // A boundary seen while the part is still UNKNOWN, such as the very first boundary, is
            // skipped so that it does not produce an empty part.
            if (isBoundaryStartOrEnd(line)) {
                // if we find a boundary and the data is currently populated, that means we found another multipartdata object
                if (isBoundaryStartOrEnd(line) && data.isParamOrFileType()) {
                    return new MultiPartData();
                }
                // otherwise the data is not populated; ignore the line
                else {
                    return data;
                }
            }

            if (isContentDisposition(line)) {
                data.setName(getParamName(line));
                data.setFilename(getFileName(line));
                return data;
            }

            if (isContentType(line)) {
                data.setContentType(getContentType(line));
                return data;
            }

            // Any other line of a parameter part is one of its values. Body lines reaching a part
            // that is still UNKNOWN are dropped.
            if (data.isParamType()) {
                data.addParamValue(line);
                return data;
            }

            /*
              this copies over the bytes array to the data file array
             */
            if (data.isFileType()) {
                // File lines are appended as raw bytes rather than decoded text, so binary content
                // and its line endings reach fileData as sent. For example, 10 stored bytes plus a
                // 4-byte line give a new 14-byte array.
                byte[] clone = data.getFileData();
                byte[] combined = new byte[clone.length + bs.length];
                System.arraycopy(clone, 0, combined, 0, clone.length);
                System.arraycopy(bs, 0, combined, clone.length, bs.length);
                data.setFileData(combined);
            }
        } catch (UnsupportedEncodingException e) {
            BuiltInSelfTest.SERVLET.failIfEnabled(e);
        }

        return data;
    }

    /*
 *************************************************
 *
 * logic methods
 *
 *************************************************
 */
    private static boolean isBoundaryStartOrEnd(final String line) {
        return isBoundaryStart(line) || isBoundaryEnd(line);
    }

    private static boolean isBoundaryStart(final String line) {
        final String boundaryStart = line.trim();

        if (StringUtils.isBlank(boundaryStart))
            return false;

        final Matcher boundaryStartMatcher = START_BOUNDARY.matcher(boundaryStart);
        return boundaryStartMatcher.matches();
    }

    private static boolean isBoundaryEnd(final String line) {
        final String boundaryEnd = line.trim();

        if (StringUtils.isBlank(boundaryEnd))
            return false;

        final Matcher boundaryEndMatcher = END_BOUNDARY.matcher(boundaryEnd);
        return boundaryEndMatcher.matches();
    }

    private static boolean isContentType(final String line) {
        // The test is a case-insensitive prefix match, so "content-type: text/plain" counts. The
        // length check first rules out lines shorter than the header name.
        if (StringUtils.isBlank(line)) {
            return false;
        }

        // check length
        if (CONTENT_TYPE.length() > line.length()) {
            return false;
        }

        // check start string
        return line.toUpperCase().startsWith(CONTENT_TYPE.toUpperCase());
    }

    private static boolean isContentDisposition(final String line) {
        return !notContentDisposition(line);
    }

    /**
     * Returns true for blank lines, for lines shorter than the header name, and for lines not
     * starting with it (case-insensitively). The value getters use it to bail out with an empty
     * string.
     */
    private static boolean notContentDisposition(final String line) {
        if (StringUtils.isBlank(line)) {
            return true;
        }

        // check length
        if (CONTENT_DISPOSITION.length() > line.length()) {
            return true;
        }

        // check start string
        return !line.toUpperCase().startsWith(CONTENT_DISPOSITION.toUpperCase());
    }

    private static String getParamName(final String line) {
        if (notContentDisposition(line))
            return "";

        // The line is trimmed and the header name dropped, e.g. "Content-Disposition: form-data;
        // name="user"" becomes "form-data; name="user"". The search for name= that follows is
        // case-sensitive.
        final String cleaned = removeContentDisposition(line);
        int nameIndex = cleaned.indexOf(PARAM_NAME);
        // param not found
        if (nameIndex < 0) {
            return "";
        }

        // the match is the "name=" inside "filename="; look for the next one
        if (cleaned.indexOf(FILE_NAME) == (nameIndex - "file".length())) {
            nameIndex = cleaned.indexOf(PARAM_NAME, nameIndex + 1);
            // did not find another instance
            if (nameIndex == -1) {
                return "";
            }
        }

        // paramStart lands on the opening quote. With cleaned "form-data; name="user"", nameIndex
        // is 11 and paramStart is 16. The closing quote is found at 21, and substring(17, 21)
        // gives user.
        final int paramStart = nameIndex + PARAM_NAME.length();
        final int paramEnd = findClosingQuote(cleaned, paramStart);
        return cleaned.substring(paramStart + 1, paramEnd);
    }

    private static String getFileName(final String line) {
        if (notContentDisposition(line))
            return "";

        // Searches the untrimmed line itself, case-sensitively, for the first "filename=". The
        // value is then read between its quotes, the same way as the name.
        final int fileNameIndex = line.indexOf(FILE_NAME);

        // file name not found
        if (fileNameIndex < 0) {
            return "";
        }

        final int fileStart = fileNameIndex + FILE_NAME.length();
        final int fileEnd = findClosingQuote(line, fileStart);
        final String fileName = line.substring(fileStart + 1, fileEnd);

        return fileName;
    }

    private static String getContentType(final String line) {
        if (!isContentType(line))
            return "";

        final int index = line.toUpperCase().indexOf(CONTENT_TYPE.toUpperCase());

        // not found
        if (index < 0) {
            return "";
        }

        // Everything after the header name up to the end of the line is returned, line ending
        // included; setContentType trims it away.
        final int start = index + CONTENT_TYPE.length();
        final int end = line.length();
        final String contentType = line.substring(start, end);

        return contentType;
    }

    private static String removeContentDisposition(final String content) {
        if (notContentDisposition(content))
            return "";

        final String withoutBlanks = content.trim();
        return withoutBlanks.substring(CONTENT_DISPOSITION.length());
    }

    /**
     * index must point at the value's first character; if that is not ' or " the method returns
     * index unchanged. Otherwise it scans for the same quote character at a spot isValidQuote
     * accepts. For example, in "a"b"; the quote before b is skipped and the one before ; is
     * returned. If no such quote is found, the opening index comes back.
     */
    private static int findClosingQuote(final String content, int index) {
        final char quote = content.charAt(index);
        // the value must start with a quote
        if (!isQuote(quote))
            return index;
        int closingIndex = index;
        closingIndex++;
        char current = content.charAt(closingIndex);
        // find the closing quote
        while ((current != quote || !isValidQuote(content, closingIndex)) && closingIndex < content.length() - 1) {
            closingIndex++;
            current = content.charAt(closingIndex);
        }
        return current == quote ? closingIndex : index;
    }

    /**
     * A quote closes the value only when it is the last character or is followed by a space, ';',
     * CR or LF. This way a value that ends its header line, just before the CRLF, is still
     * accepted.
     */
    private static boolean isValidQuote(final String content, final int index) {
        if (index == content.length() - 1) {
            return isQuote(content.charAt(index));
        } else if (index >= content.length()) {
            return false;
        }
        final char nextChar = content.charAt(index + 1);
        return isSeparator(nextChar) || nextChar == '\r' || nextChar == '\n';
    }

    private static boolean isSeparator(final char ch) {
        return ch == ' ' || ch == ';';
    }

    private static boolean isQuote(final char ch) {
        return ch == '\'' || ch == '\"';
    }

}
