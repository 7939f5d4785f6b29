/*
 * Lets callers drive a JSP writer object without naming its JspWriter class. Methods that exist
 * only on JspWriter go through MegamorphicMethod handles, one per overload: buffer queries,
 * clearing, newLine and every print and println. Each handle's descriptor has a parameter code (Z,
 * C, [C, D, F, I, J, String, Object) that selects the exact target. The write, append, flush and
 * close methods instead cast to java.io.Writer, the JDK type JspWriter extends, and call it
 * directly.
 */
package valvirel.core.accessors;

import java.io.IOException;
import java.io.Writer;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class JspWriterAccessor {
    private final MegamorphicMethod isAutoFlush;
    private final MegamorphicMethod getBufferSize;
    private final MegamorphicMethod clear;
    private final MegamorphicMethod clearBuffer;
    private final MegamorphicMethod getRemaining;
    private final MegamorphicMethod newLine;
    private final MegamorphicMethod printBoolean;
    private final MegamorphicMethod printChar;
    private final MegamorphicMethod printCharArray;
    private final MegamorphicMethod printDouble;
    private final MegamorphicMethod printFloat;
    private final MegamorphicMethod printInt;
    private final MegamorphicMethod printLong;
    private final MegamorphicMethod printObject;
    private final MegamorphicMethod printString;
    private final MegamorphicMethod println;
    private final MegamorphicMethod printlnBoolean;
    private final MegamorphicMethod printlnChar;
    private final MegamorphicMethod printlnCharArray;
    private final MegamorphicMethod printlnDouble;
    private final MegamorphicMethod printlnFloat;
    private final MegamorphicMethod printlnInt;
    private final MegamorphicMethod printlnLong;
    private final MegamorphicMethod printlnObject;
    private final MegamorphicMethod printlnString;

    /**
     * Each overload needs its own handle because a descriptor names exactly one parameter type, so
     * print(I)V and print(J)V are distinct targets.
     */
    JspWriterAccessor(ServletApiVersion servletApiVersion) {
        String JAVAX = servletApiVersion.namespacePrefix;
        isAutoFlush = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.isAutoFlush()Z");
        getBufferSize = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.getBufferSize()I");
        clear = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.clear()V");
        clearBuffer = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.clearBuffer()V");
        getRemaining = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.getRemaining()I");
        newLine = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.newLine()V");
        printBoolean = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(Z)V");
        printChar = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(C)V");
        printCharArray = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print([C)V");
        printDouble = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(D)V");
        printFloat = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(F)V");
        printInt = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(I)V");
        printLong = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(J)V");
        printObject = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(Ljava/lang/Object;)V");
        printString = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.print(Ljava/lang/String;)V");
        println = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println()V");
        printlnBoolean = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(Z)V");
        printlnChar = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(C)V");
        printlnCharArray = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println([C)V");
        printlnDouble = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(D)V");
        printlnFloat = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(F)V");
        printlnInt = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(I)V");
        printlnLong = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(J)V");
        printlnObject = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(Ljava/lang/Object;)V");
        printlnString = new MegamorphicMethod(JAVAX + "/servlet/jsp/JspWriter.println(Ljava/lang/String;)V");
    }

    public boolean isAutoFlush(Object jspWriter) {
        return isAutoFlush.invokeBoolean(jspWriter);
    }

    public int getBufferSize(Object jspWriter) {
        return getBufferSize.invokeInt(jspWriter);
    }

    public void clear(Object jspWriter) {
        clear.invoke(jspWriter);
    }

    public void clearBuffer(Object jspWriter) {
        clearBuffer.invoke(jspWriter);
    }

    public int getRemaining(Object jspWriter) {
        return getRemaining.invokeInt(jspWriter);
    }

    public void newLine(Object jspWriter) {
        newLine.invoke(jspWriter);
    }

    public void print(Object jspWriter, boolean b) {
        printBoolean.invoke(jspWriter, b);
    }

    public void print(Object jspWriter, char b) {
        printChar.invoke(jspWriter, b);
    }

    /**
     * Wrapping the array in a one-element Object[] passes it as the single char[] argument that
     * the ([C)V descriptor expects.
     */
    public void print(Object jspWriter, char[] s) {
        printCharArray.invoke(jspWriter, new Object[]{s});
    }

    public void print(Object jspWriter, double d) {
        printDouble.invoke(jspWriter, d);
    }

    public void print(Object jspWriter, float f) {
        printFloat.invoke(jspWriter, f);
    }

    public void print(Object jspWriter, int i) {
        printInt.invoke(jspWriter, i);
    }

    public void print(Object jspWriter, long l) {
        printLong.invoke(jspWriter, l);
    }

    /**
     * The caller's static type picks the overload: a String held in an Object variable goes
     * through this method and print(Ljava/lang/Object;)V, while a String-typed argument goes to
     * print(Object, String) below.
     */
    public void print(Object jspWriter, Object o) {
        printObject.invoke(jspWriter, o);
    }

    public void print(Object jspWriter, String s) {
        printString.invoke(jspWriter, s);
    }

    /**
     * println with no value uses its own ()V handle, separate from the one newLine uses.
     */
    public void println(Object jspWriter) {
        println.invoke(jspWriter);
    }

    public void println(Object jspWriter, boolean b) {
        printlnBoolean.invoke(jspWriter, b);
    }

    public void println(Object jspWriter, char b) {
        printlnChar.invoke(jspWriter, b);
    }

    public void println(Object jspWriter, char[] s) {
        printlnCharArray.invoke(jspWriter, new Object[]{s});
    }

    public void println(Object jspWriter, double d) {
        printlnDouble.invoke(jspWriter, d);
    }

    public void println(Object jspWriter, float f) {
        printlnFloat.invoke(jspWriter, f);
    }

    public void println(Object jspWriter, int i) {
        printlnInt.invoke(jspWriter, i);
    }

    public void println(Object jspWriter, long l) {
        printlnLong.invoke(jspWriter, l);
    }

    public void println(Object jspWriter, Object o) {
        printlnObject.invoke(jspWriter, o);
    }

    public void println(Object jspWriter, String s) {
        printlnString.invoke(jspWriter, s);
    }

    /**
     * From here on the object is cast to java.io.Writer, so no handle is needed, and an object
     * that is not a Writer fails with ClassCastException. Writer.write(int) keeps only the low 16
     * bits, so 0x10041 writes the character A.
     */
    public void write(Object jspWriter, int i) throws IOException {
        ((Writer) jspWriter).write(i);
    }

    public void write(Object jspWriter, char[] s) throws IOException {
        ((Writer) jspWriter).write(s);
    }

    /**
     * length counts characters, so write(w, buf, 2, 3) writes buf[2] through buf[4].
     */
    public void write(Object jspWriter, char[] buf, int offset, int length) throws IOException {
        ((Writer) jspWriter).write(buf, offset, length);
    }

    public void write(Object jspWriter, String s) throws IOException {
        ((Writer) jspWriter).write(s);
    }

    /**
     * Here too the last argument is a count: write(w, "hello", 1, 3) writes ell.
     */
    public void write(Object jspWriter, String s, int offset, int length) throws IOException {
        ((Writer) jspWriter).write(s, offset, length);
    }

    /**
     * Returns whatever Writer.append returns, which under Writer's contract is the writer itself,
     * typed as Object because this class never refers to the JspWriter type.
     */
    public Object /* JspWriter */ append(Object jspWriter, CharSequence csq) throws IOException {
        return ((Writer) jspWriter).append(csq);
    }

    /**
     * Unlike write, end is an exclusive index, not a length: append(w, "hello", 1, 3) writes el.
     */
    public Object /* JspWriter */ append(Object jspWriter, CharSequence csq, int start, int end) throws IOException {
        return ((Writer) jspWriter).append(csq, start, end);
    }

    public Object /* JspWriter */ append(Object jspWriter, char c) throws IOException {
        return ((Writer) jspWriter).append(c);
    }

    /**
     * flush and close call the Writer methods directly, so their IOException reaches the caller
     * unchanged, while the handle-based methods declare no checked exception.
     */
    public void flush(Object jspWriter) throws IOException {
        ((Writer) jspWriter).flush();
    }

    public void close(Object jspWriter) throws IOException {
        ((Writer) jspWriter).close();
    }

}
