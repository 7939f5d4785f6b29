package valvirel.core.trampolines;

import java.nio.charset.Charset;

/**
 * Called by the code StringConstructorConsumer injects after each String, StringBuilder and StringBuffer constructor, with the new object and the constructor's arguments.
 */
public abstract class StringConstructorTrampoline extends BootstrapTrampoline {
    public static final String SLASH_NAME = StringConstructorTrampoline.class.getName().replace('.', '/');

    private static StringConstructorTrampoline impl;

    protected StringConstructorTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void initImpl(String thisString, String original);

    protected abstract void initImpl(String thisString, StringBuilder buffer);

    protected abstract void initImpl(String thisString, StringBuffer buffer);

    protected abstract void initImpl(String thisString, char[] chars);

    protected abstract void initImpl(String thisString, char[] chars, int offset, int count);

    protected abstract void initImpl(String thisString, byte[] bytes);

    protected abstract void initImpl(String thisString, byte[] bytes, int offset);

    protected abstract void initImpl(String thisString, byte[] bytes, byte hibyte);

    protected abstract void initImpl(String thisString, byte[] bytes, int offset, int length);

    protected abstract void initImpl(String thisString, byte[] bytes, int hibyte, int offset, int length);

    protected abstract void initImpl(String thisString, byte[] bytes, String charsetName);

    protected abstract void initImpl(String thisString, byte[] bytes, Charset charset);

    protected abstract void initImpl(String thisString, byte[] bytes, int offset, int length, String charsetName);

    protected abstract void initImpl(String thisString, byte[] bytes, int offset, int length, Charset charset);

    protected abstract void initImpl(StringBuilder thisBuilder, String string);

    protected abstract void initImpl(StringBuilder thisBuilder, StringBuilder other);

    protected abstract void initImpl(StringBuilder thisBuilder, CharSequence string);

    protected abstract void initImpl(StringBuilder thisBuilder, StringBuffer buffer);

    protected abstract void initImpl(StringBuffer thisBuffer, String string);

    protected abstract void initImpl(StringBuffer thisBuffer, StringBuilder other);

    protected abstract void initImpl(StringBuffer thisBuffer, StringBuffer other);

    protected abstract void initImpl(StringBuffer thisBuffer, CharSequence string);

    public static void init(String thisString, String original) {
        impl.initImpl(thisString, original);
    }

    public static void init(String thisString, StringBuilder buffer) {
        impl.initImpl(thisString, buffer);
    }

    public static void init(String thisString, StringBuffer buffer) {
        impl.initImpl(thisString, buffer);
    }

    public static void init(String thisString, char[] chars) {
        impl.initImpl(thisString, chars);
    }

    public static void init(String thisString, char[] chars, int offset, int count) {
        impl.initImpl(thisString, chars, offset, count);
    }

    public static void init(String thisString, byte[] bytes) {
        impl.initImpl(thisString, bytes);
    }

    public static void init(String thisString, byte[] bytes, int offset) {
        impl.initImpl(thisString, bytes, offset);
    }

    public static void init(String thisString, byte[] bytes, byte hibyte) {
        impl.initImpl(thisString, bytes, hibyte);
    }

    public static void init(String thisString, byte[] bytes, int offset, int length) {
        impl.initImpl(thisString, bytes, offset, length);
    }

    public static void init(String thisString, byte[] bytes, int hibyte, int offset, int length) {
        impl.initImpl(thisString, bytes, hibyte, offset, length);
    }

    public static void init(String thisString, byte[] bytes, String charsetName) {
        impl.initImpl(thisString, bytes, charsetName);
    }

    public static void init(String thisString, byte[] bytes, Charset charset) {
        impl.initImpl(thisString, bytes, charset);
    }

    public static void init(String thisString, byte[] bytes, int offset, int length, String charsetName) {
        impl.initImpl(thisString, bytes, offset, length, charsetName);
    }

    public static void init(String thisString, byte[] bytes, int offset, int length, Charset charset) {
        impl.initImpl(thisString, bytes, offset, length, charset);
    }

    public static void init(StringBuilder thisBuilder, String string) {
        impl.initImpl(thisBuilder, string);
    }

    public static void init(StringBuilder thisBuilder, StringBuilder other) {
        impl.initImpl(thisBuilder, other);
    }

    public static void init(StringBuilder thisBuilder, CharSequence string) {
        impl.initImpl(thisBuilder, string);
    }

    public static void init(StringBuilder thisBuilder, StringBuffer buffer) {
        impl.initImpl(thisBuilder, buffer);
    }

    public static void init(StringBuffer thisBuffer, String string) {
        impl.initImpl(thisBuffer, string);
    }

    public static void init(StringBuffer thisBuffer, StringBuilder other) {
        impl.initImpl(thisBuffer, other);
    }

    public static void init(StringBuffer thisBuffer, StringBuffer other) {
        impl.initImpl(thisBuffer, other);
    }

    public static void init(StringBuffer thisBuffer, CharSequence string) {
        impl.initImpl(thisBuffer, string);
    }
}
