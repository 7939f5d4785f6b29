/*
 * Implements the DataWrapper operations over a String. Characters are read by absolute index into
 * that string, while start, offset and end bound the window being lexed. wrap points the wrapper
 * at new text and resets the position, so one instance can serve many chunks. replace rebuilds the
 * string around an edit and rebases the window to index 0.
 */
package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;

public class StringDataWrapper extends DataWrapper
{

    protected String data;

    public DataWrapper wrap(String data, TaintData[] taintData)
    {
        return this.wrap(data, 0, data.length(), taintData);
    }

    public DataWrapper wrap(String data, int offset, int end, TaintData[] taintData)
    {
        this.start = offset;
        this.offset = offset;
        this.end = end;
        this.modified = false;
        this.setTaintData(taintData);
        this.data = data;

        return this;
    }

    @Override
    public int match(int offset, String match)
    {
        // Compares at most the chars left before end. A full match returns match's length, and a
        // prefix cut short by end returns the number of chars available. On a mismatch it returns
        // 0 when the whole pattern fit before end, or otherwise the count matched so far. For
        // example, with only "<!-" left, "<!--" yields 3.
        int length = match.length();

        if (length > end - offset)
            length = end - offset;

        for (int i = 0; i < length; ++i)
        {
            if (this.data.charAt(offset + i) != match.charAt(i))
            {
                return length < end - offset ? 0 : i;
            }
        }

        return length;
    }

    @Override
    public int matchIgnoreCase(int offset, String match)
    {
        // Same counting as match, with both sides folded by toLowerCase.
        int length = match.length();

        if (length > end - offset)
            length = end - offset;

        for (int i = 0; i < length; ++i)
        {
            if (toLowerCase(this.data.charAt(offset + i)) != toLowerCase(match.charAt(i)))
            {
                return length < end - offset ? 0 : i;
            }
        }

        return length;
    }

    @Override
    public char charAt(int index)
    {
        return this.data.charAt(index);
    }

    @Override
    public int indexOf(char c, int offset)
    {
        return this.data.indexOf(c, offset);
    }

    @Override
    public int lastIndexOf(String match, int offset)
    {
        return this.data.lastIndexOf(match, offset);
    }

    @Override
    public boolean startsWith(String match, int offset)
    {
        return this.data.startsWith(match, offset);
    }

    @Override
    public int hashCode()
    {
        // Built from the lowercased first char and the remaining length, so wrappers equal under
        // the case-insensitive equals get equal hashes; Java takes each shift distance modulo 32.
        int c = toLowerCase(this.charAt(this.offset));

        return c << end - this.offset << c - 'a';
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }
        else if (object instanceof DataWrapper)
        {
            int i = this.offset;
            int length = this.end;

            DataWrapper matched = (DataWrapper) object;

            // Only the ranges from each offset onward are compared, ignoring case, and the lengths
            // must agree before any char is checked.
            if (length - i != matched.available())
            {
                return false;
            }
            else
            {
                int j;
                for (j = matched.offset; i < length; ++j)
                {
                    if (toLowerCase(this.charAt(i)) != toLowerCase(matched.charAt(j)))
                    {
                        return false;
                    }

                    ++i;
                }

                return true;
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public void replace(int offset, String replacement)
    {
        // Keeps start to offset, inserts the replacement, then resumes offset chars past the
        // current offset, dropping text outside start to end. For example, "abcdef" with start 0,
        // offset 2, end 6 and replace(2, "XYZ") gives "abXYZef".
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(this.data, this.start, this.offset);
        stringBuilder.append(replacement);
        stringBuilder.append(this.data, this.offset + offset, this.end);

        String replaced = stringBuilder.toString();

        //shift taint data by how much it was shifted
        shiftTaintData(offset, replacement.length(), replaced.length());

        //Reset to offset after replacement
        this.setBounds(0, replaced.length(), this.offset - this.start);

        this.data = replaced;

        this.modified = true;
    }

    @Override
    public String toString(int start, int end)
    {
        return this.data.substring(start, end);
    }

    @Override
    public String toString()
    {
        // Includes text already consumed before offset, unlike toString(offset, end).
        return this.data.substring(this.start, this.end);
    }
}
