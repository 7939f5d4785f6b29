/*
 * Holds MegamorphicMethod handles for seventeen ServletOutputStream operations. Each is created
 * once in the constructor from the API version's namespace prefix, and a matching getter returns
 * it unchanged. The handles cover readiness and the write listener. They also cover print and
 * println for boolean, char, double, float, int, long and String, plus println with no argument.
 * Callers choose an overload by choosing the getter, because the handles differ only in the
 * parameter letter of their descriptor.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public class ServletOutputStreamAccessor {
    /**
     * Assigned only in the constructor and exposed through getters; the type argument records the
     * boxed return, Void for every descriptor ending in V.
     */
    private MegamorphicMethod<Boolean> isReady;
    private MegamorphicMethod<Void> setWriteListener;
    private MegamorphicMethod<Void> printBoolean;
    private MegamorphicMethod<Void> printChar;
    private MegamorphicMethod<Void> printDouble;
    private MegamorphicMethod<Void> printFloat;
    private MegamorphicMethod<Void> printInt;
    private MegamorphicMethod<Void> printLong;
    private MegamorphicMethod<Void> printString;
    private MegamorphicMethod<Void> println;
    private MegamorphicMethod<Void> printlnBoolean;
    private MegamorphicMethod<Void> printlnChar;
    private MegamorphicMethod<Void> printlnDouble;
    private MegamorphicMethod<Void> printlnFloat;
    private MegamorphicMethod<Void> printlnInt;
    private MegamorphicMethod<Void> printlnLong;
    private MegamorphicMethod<Void> printlnString;

    ServletOutputStreamAccessor(ServletApiVersion servletApiVersion) {
        String namespacePrefix = servletApiVersion.namespacePrefix;
        this.isReady = new MegamorphicMethod<Boolean>(namespacePrefix
                + "/servlet/ServletOutputStream.isReady()Z");
        // The parameter type is also built from the prefix, so the WriteListener type comes from
        // the same namespace as the stream class itself.
        this.setWriteListener = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.setWriteListener(L" + namespacePrefix + "/servlet/WriteListener;)V");
        this.printBoolean = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(Z)V");
        this.printChar = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(C)V");
        this.printDouble = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(D)V");
        this.printFloat = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(F)V");
        this.printInt = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(I)V");
        this.printLong = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(J)V");
        this.printString = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.print(Ljava/lang/String;)V");
        // The no-argument println has an empty parameter list, ()V, which separates it from the
        // seven typed println handles below.
        this.println = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println()V");
        this.printlnBoolean = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(Z)V");
        this.printlnChar = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(C)V");
        this.printlnDouble = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(D)V");
        this.printlnFloat = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(F)V");
        this.printlnInt = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(I)V");
        this.printlnLong = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(J)V");
        this.printlnString = new MegamorphicMethod<Void>(namespacePrefix
                + "/servlet/ServletOutputStream.println(Ljava/lang/String;)V");
    }

    /**
     * Getters return the stored handle itself, not a copy, so every caller invokes through the
     * same instance.
     */
    public MegamorphicMethod<Boolean> getIsReady() {
        return isReady;
    }

    public MegamorphicMethod<Void> getSetWriteListener() {
        return setWriteListener;
    }

    public MegamorphicMethod<Void> getPrintBoolean() {
        return printBoolean;
    }

    public MegamorphicMethod<Void> getPrintChar() {
        return printChar;
    }

    public MegamorphicMethod<Void> getPrintDouble() {
        return printDouble;
    }

    public MegamorphicMethod<Void> getPrintFloat() {
        return printFloat;
    }

    public MegamorphicMethod<Void> getPrintInt() {
        return printInt;
    }

    public MegamorphicMethod<Void> getPrintLong() {
        return printLong;
    }

    public MegamorphicMethod<Void> getPrintString() {
        return printString;
    }

    /**
     * Returns the no-argument handle; a String line goes through getPrintlnString instead.
     */
    public MegamorphicMethod<Void> getPrintln() {
        return println;
    }

    public MegamorphicMethod<Void> getPrintlnBoolean() {
        return printlnBoolean;
    }

    public MegamorphicMethod<Void> getPrintlnChar() {
        return printlnChar;
    }

    public MegamorphicMethod<Void> getPrintlnDouble() {
        return printlnDouble;
    }

    public MegamorphicMethod<Void> getPrintlnFloat() {
        return printlnFloat;
    }

    public MegamorphicMethod<Void> getPrintlnInt() {
        return printlnInt;
    }

    public MegamorphicMethod<Void> getPrintlnLong() {
        return printlnLong;
    }

    public MegamorphicMethod<Void> getPrintlnString() {
        return printlnString;
    }
}
