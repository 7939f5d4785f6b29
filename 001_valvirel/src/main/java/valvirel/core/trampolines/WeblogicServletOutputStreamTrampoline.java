package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.EnterHookFor;

/**
 * The output methods of WebLogic's servlet output stream: a stream that the core has tagged with its own proxy
 * writes through that proxy instead (the action returned says so), any other goes on as it is.
 */
public abstract class WeblogicServletOutputStreamTrampoline extends BootstrapTrampoline {
    private static WeblogicServletOutputStreamTrampoline impl;

    protected WeblogicServletOutputStreamTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object isReadyImpl(Object target);

    protected abstract Object printImpl(Object target, boolean b) throws IOException;

    protected abstract Object printImpl(Object target, char c) throws IOException;

    protected abstract Object printImpl(Object target, double d) throws IOException;

    protected abstract Object printImpl(Object target, float f) throws IOException;

    protected abstract Object printImpl(Object target, int i) throws IOException;

    protected abstract Object printImpl(Object target, long l) throws IOException;

    protected abstract Object printImpl(Object target, String s) throws IOException;

    protected abstract Object printlnImpl(Object target) throws IOException;

    protected abstract Object printlnImpl(Object target, boolean b) throws IOException;

    protected abstract Object printlnImpl(Object target, char c) throws IOException;

    protected abstract Object printlnImpl(Object target, double d) throws IOException;

    protected abstract Object printlnImpl(Object target, float f) throws IOException;

    protected abstract Object printlnImpl(Object target, int i) throws IOException;

    protected abstract Object printlnImpl(Object target, long l) throws IOException;

    protected abstract Object printlnImpl(Object target, String s) throws IOException;

    protected abstract Object setWriteListenerImpl(Object target, Object writeListener);

    protected abstract Object writeImpl(Object target, byte[] b) throws IOException;

    protected abstract Object writeImpl(Object target, byte[] b, int off, int len) throws IOException;

    protected abstract Object writeImpl(Object target, int b) throws IOException;

    protected abstract Object flushImpl(Object target) throws IOException;

    protected abstract Object closeImpl(Object target) throws IOException;

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.isReady()Z")
    public static Object isReady(Object tag, Object stream) {
        return impl.isReadyImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Z)V")
    public static Object print(Object tag, Object stream, boolean b) throws IOException {
        return impl.printImpl(tag, b);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(C)V")
    public static Object print(Object tag, Object stream, char c) throws IOException {
        return impl.printImpl(tag, c);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(D)V")
    public static Object print(Object tag, Object stream, double d) throws IOException {
        return impl.printImpl(tag, d);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(F)V")
    public static Object print(Object tag, Object stream, float f) throws IOException {
        return impl.printImpl(tag, f);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(I)V")
    public static Object print(Object tag, Object stream, int i) throws IOException {
        return impl.printImpl(tag, i);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(J)V")
    public static Object print(Object tag, Object stream, long l) throws IOException {
        return impl.printImpl(tag, l);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.print(Ljava/lang/String;)V")
    public static Object print(Object tag, Object stream, String s) throws IOException {
        return impl.printImpl(tag, s);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println()V")
    public static Object println(Object tag, Object stream) throws IOException {
        return impl.printlnImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Z)V")
    public static Object println(Object tag, Object stream, boolean b) throws IOException {
        return impl.printlnImpl(tag, b);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(C)V")
    public static Object println(Object tag, Object stream, char c) throws IOException {
        return impl.printlnImpl(tag, c);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(D)V")
    public static Object println(Object tag, Object stream, double d) throws IOException {
        return impl.printlnImpl(tag, d);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(F)V")
    public static Object println(Object tag, Object stream, float f) throws IOException {
        return impl.printlnImpl(tag, f);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(I)V")
    public static Object println(Object tag, Object stream, int i) throws IOException {
        return impl.printlnImpl(tag, i);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(J)V")
    public static Object println(Object tag, Object stream, long l) throws IOException {
        return impl.printlnImpl(tag, l);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.println(Ljava/lang/String;)V")
    public static Object println(Object tag, Object stream, String s) throws IOException {
        return impl.printlnImpl(tag, s);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.setWriteListener(Ljavax/servlet/WriteListener;)V")
    public static Object setWriteListener(Object tag, Object stream, Object writeListener) {
        return impl.setWriteListenerImpl(tag, writeListener);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.setWriteListener(Ljakarta/servlet/WriteListener;)V")
    public static Object setWriteListener_jakarta(Object tag, Object stream, Object writeListener) {
        return impl.setWriteListenerImpl(tag, writeListener);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([B)V")
    public static Object write(Object tag, Object stream, byte[] b) throws IOException {
        return impl.writeImpl(tag, b);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write([BII)V")
    public static Object write(Object tag, Object stream, byte[] b, int off, int len) throws IOException {
        return impl.writeImpl(tag, b, off, len);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.write(I)V")
    public static Object write(Object tag, Object stream, int b) throws IOException {
        return impl.writeImpl(tag, b);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.flush()V")
    public static Object flush(Object tag, Object stream) throws IOException {
        return impl.flushImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/internal/ServletOutputStreamImpl.close()V")
    public static Object close(Object tag, Object stream) throws IOException {
        return impl.closeImpl(tag);
    }
}
