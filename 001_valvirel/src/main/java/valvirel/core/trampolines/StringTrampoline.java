package valvirel.core.trampolines;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import valvirel.core.hook.InvokeHookFor;

/**
 * Bootstrap trampoline for String: the String methods that make new strings or arrays from a string, so that its taint follows.
 */
public abstract class StringTrampoline extends BootstrapTrampoline {
    protected static StringTrampoline impl;

    protected StringTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract String toLowerCaseImpl(String str);

    protected abstract String toUpperCaseImpl(String str);

    protected abstract String toLowerCaseImpl(String str, Locale locale);

    protected abstract String toUpperCaseImpl(String str, Locale locale);

    protected abstract String substringImpl(String str, int beginIndex);

    protected abstract String substringImpl(String str, int beginIndex, int endIndex);

    protected abstract CharSequence subSequenceImpl(String str, int beginIndex, int endIndex);

    protected abstract String concatImpl(String str, String other);

    protected abstract String replaceImpl(String str, char oldChar, char newChar);

    protected abstract String replaceImpl(String str, CharSequence target, CharSequence replacement);

    protected abstract String repeatImpl(String str, int count);

    protected abstract String joinImpl(CharSequence delimiter, CharSequence... elements);

    protected abstract String joinImpl(CharSequence delimiter, Iterable<? extends CharSequence> elements);

    protected abstract String[] splitImpl(String str, String regex, int limit);

    protected abstract String[] splitImpl(String str, String regex);

    protected abstract String translateEscapesImpl(String str);

    protected abstract String trimImpl(String str);

    protected abstract String internImpl(String result);

    protected abstract char[] toCharArrayImpl(String str);

    protected abstract void propagateTaintToBytes(String source, byte[] destination, Charset charset);

    protected abstract void getBytesImpl(String str, int beginIndex, int endIndex, byte[] destination, int dstBegin);

    protected abstract void getCharsImpl(String str, int srcBegin, int srcEnd, char[] destination, int dstBegin);

    protected abstract String valueOfImpl(char[] data, int offset, int count);

    protected abstract Object linesImpl(String str);

    protected abstract String indentImpl(String str, int n);

    protected abstract String stripIndentImpl(String str);

    @InvokeHookFor(method = "java/lang/String.toLowerCase()Ljava/lang/String;")
    public static String toLowerCase(String str) {
        return impl.toLowerCaseImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.toUpperCase()Ljava/lang/String;")
    public static String toUpperCase(String str) {
        return impl.toUpperCaseImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.toLowerCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toLowerCase(String str, Locale locale) {
        return impl.toLowerCaseImpl(str, locale);
    }

    @InvokeHookFor(method = "java/lang/String.toUpperCase(Ljava/util/Locale;)Ljava/lang/String;")
    public static String toUpperCase(String str, Locale locale) {
        return impl.toUpperCaseImpl(str, locale);
    }

    @InvokeHookFor(method = "java/lang/String.substring(I)Ljava/lang/String;")
    public static String substring(String str, int beginIndex) {
        return impl.substringImpl(str, beginIndex);
    }

    @InvokeHookFor(method = "java/lang/String.substring(II)Ljava/lang/String;")
    public static String substring(String str, int beginIndex, int endIndex) {
        return impl.substringImpl(str, beginIndex, endIndex);
    }

    @InvokeHookFor(method = "java/lang/String.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence subSequence(String str, int beginIndex, int endIndex) {
        return impl.subSequenceImpl(str, beginIndex, endIndex);
    }

    @InvokeHookFor(method = "java/lang/String.concat(Ljava/lang/String;)Ljava/lang/String;")
    public static String concat(String str, String other) {
        return impl.concatImpl(str, other);
    }

    @InvokeHookFor(method = "java/lang/String.replace(CC)Ljava/lang/String;")
    public static String replace(String str, char oldChar, char newChar) {
        return impl.replaceImpl(str, oldChar, newChar);
    }

    @InvokeHookFor(method = "java/lang/String.replace(Ljava/lang/CharSequence;Ljava/lang/CharSequence;)Ljava/lang/String;")
    public static String replace(String str, CharSequence target, CharSequence replacement) {
        return impl.replaceImpl(str, target, replacement);
    }

    @InvokeHookFor(method = "java/lang/String.repeat(I)Ljava/lang/String;")
    public static String repeat(String str, int count) {
        return impl.repeatImpl(str, count);
    }

    @InvokeHookFor(method = "java/lang/String.join(Ljava/lang/CharSequence;[Ljava/lang/CharSequence;)Ljava/lang/String;")
    public static String join(CharSequence delimiter, CharSequence... elements) {
        return impl.joinImpl(delimiter, elements);
    }

    @InvokeHookFor(method = "java/lang/String.join(Ljava/lang/CharSequence;Ljava/lang/Iterable;)Ljava/lang/String;")
    public static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
        return impl.joinImpl(delimiter, elements);
    }

    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;I)[Ljava/lang/String;")
    public static String[] split(String str, String regex, int limit) {
        return impl.splitImpl(str, regex, limit);
    }

    @InvokeHookFor(method = "java/lang/String.split(Ljava/lang/String;)[Ljava/lang/String;")
    public static String[] split(String str, String regex) {
        return impl.splitImpl(str, regex);
    }

    @InvokeHookFor(method = "java/lang/String.translateEscapes()Ljava/lang/String;")
    public static String translateEscapes(String str) {
        return impl.translateEscapesImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.trim()Ljava/lang/String;")
    public static String trim(String str) {
        return impl.trimImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.intern()Ljava/lang/String;")
    public static String intern(String result) {
        return impl.internImpl(result);
    }

    @InvokeHookFor(method = "java/lang/String.toCharArray()[C")
    public static char[] toCharArray(String str) {
        return impl.toCharArrayImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.getBytes()[B")
    public static byte[] getBytes(String str) {
        final byte[] bytes = str.getBytes();
        impl.propagateTaintToBytes(str, bytes, Charset.defaultCharset());
        return bytes;
    }

    @InvokeHookFor(method = "java/lang/String.getBytes(Ljava/nio/charset/Charset;)[B")
    public static byte[] getBytes(String str, Charset charset) {
        final byte[] bytes = str.getBytes(charset);
        impl.propagateTaintToBytes(str, bytes, charset);
        return bytes;
    }

    @InvokeHookFor(method = "java/lang/String.getBytes(Ljava/lang/String;)[B")
    public static byte[] getBytes(String str, String charsetName) throws UnsupportedEncodingException {
        final byte[] bytes = str.getBytes(charsetName);
        impl.propagateTaintToBytes(str, bytes, Charset.forName(charsetName));
        return bytes;
    }

    @SuppressWarnings("deprecation")
    @InvokeHookFor(method = "java/lang/String.getBytes(II[BI)V")
    public static void getBytes(String str, int beginIndex, int endIndex, byte[] destination, int dstBegin) {
        str.getBytes(beginIndex, endIndex, destination, dstBegin);
        impl.getBytesImpl(str, beginIndex, endIndex, destination, dstBegin);
    }

    @InvokeHookFor(method = "java/lang/String.getChars(II[CI)V")
    public static void getChars(String str, int srcBegin, int srcEnd, char[] destination, int dstBegin) {
        str.getChars(srcBegin, srcEnd, destination, dstBegin);
        impl.getCharsImpl(str, srcBegin, srcEnd, destination, dstBegin);
    }

    @InvokeHookFor(method = "java/lang/String.valueOf([CII)Ljava/lang/String;")
    public static String valueOf(char[] data, int offset, int count) {
        return impl.valueOfImpl(data, offset, count);
    }

    @InvokeHookFor(method = "java/lang/String.lines()Ljava/util/stream/Stream;")
    public static Object lines(String str) {
        return impl.linesImpl(str);
    }

    @InvokeHookFor(method = "java/lang/String.indent(I)Ljava/lang/String;")
    public static String indent(String str, int n) {
        return impl.indentImpl(str, n);
    }

    @InvokeHookFor(method = "java/lang/String.stripIndent()Ljava/lang/String;")
    public static String stripIndent(String str) {
        return impl.stripIndentImpl(str);
    }

    /** The string of o as String.valueOf(Object) gives it, for the trampolines that append or insert an object. */
    public static String valueOf(Object o) {
        return o == null ? "null" : o.toString();
    }
}
