package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.EnterHookFor;

/**
 * The output methods of WebLogic's JSP writer: a writer that the core has tagged with its own proxy writes through
 * that proxy instead (the action returned says so), any other goes on as it is.
 */
public abstract class WeblogicJspWriterTrampoline extends BootstrapTrampoline {
    private static WeblogicJspWriterTrampoline impl;

    protected WeblogicJspWriterTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object clearImpl(Object target) throws IOException;

    protected abstract Object clearBufferImpl(Object target) throws IOException;

    protected abstract Object flushImpl(Object target) throws IOException;

    protected abstract Object closeImpl(Object target) throws IOException;

    protected abstract Object getBufferSizeImpl(Object target);

    protected abstract Object getRemainingImpl(Object target);

    protected abstract Object isAutoFlushImpl(Object target);

    protected abstract Object newLineImpl(Object target) throws IOException;

    protected abstract Object printImpl(Object target, boolean pb) throws IOException;

    protected abstract Object printImpl(Object target, char pc) throws IOException;

    protected abstract Object printImpl(Object target, char[] s) throws IOException;

    protected abstract Object printImpl(Object target, double pd) throws IOException;

    protected abstract Object printImpl(Object target, float pf) throws IOException;

    protected abstract Object printImpl(Object target, int pi) throws IOException;

    protected abstract Object printImpl(Object target, long pl) throws IOException;

    protected abstract Object printImpl(Object target, Object pobj) throws IOException;

    protected abstract Object printImpl(Object target, String pstr) throws IOException;

    protected abstract Object printlnImpl(Object target, boolean pb) throws IOException;

    protected abstract Object printlnImpl(Object target, char pc) throws IOException;

    protected abstract Object printlnImpl(Object target, char[] s) throws IOException;

    protected abstract Object printlnImpl(Object target, double pd) throws IOException;

    protected abstract Object printlnImpl(Object target, float pf) throws IOException;

    protected abstract Object printlnImpl(Object target, int pi) throws IOException;

    protected abstract Object printlnImpl(Object target, long pl) throws IOException;

    protected abstract Object printlnImpl(Object target, Object pobj) throws IOException;

    protected abstract Object printlnImpl(Object target, String pstr) throws IOException;

    protected abstract Object printlnImpl(Object target) throws IOException;

    protected abstract Object writeImpl(Object target, char[] cbuf) throws IOException;

    protected abstract Object writeImpl(Object target, char[] buf, int off, int len) throws IOException;

    protected abstract Object writeImpl(Object target, int d) throws IOException;

    protected abstract Object writeImpl(Object target, String s) throws IOException;

    protected abstract Object writeImpl(Object target, String s, int off, int len) throws IOException;

    protected abstract Object writeImpl(Object target, byte[] b, String c) throws IOException;

    protected abstract Object writeImpl(Object target, Object o, String c) throws IOException;

    protected abstract Object setInitCharacterEncodingImpl(Object target, String characterEncoding, boolean initFromJSPEncoding);

    protected abstract Object appendImpl(Object target, char c) throws IOException;

    protected abstract Object appendImpl(Object target, CharSequence csq, int start, int end) throws IOException;

    protected abstract Object appendImpl(Object target, CharSequence csq) throws IOException;

    protected abstract Object attributeChangedImpl(Object target, Object servletResponseAttributeEvent);

    protected abstract Object releaseCharChunkImpl(Object target);

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clear()V")
    public static Object clear(Object tag, Object writer) throws IOException {
        return impl.clearImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.clearBuffer()V")
    public static Object clearBuffer(Object tag, Object writer) throws IOException {
        return impl.clearBufferImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.flush()V")
    public static Object flush(Object tag, Object writer) throws IOException {
        return impl.flushImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.close()V")
    public static Object close(Object tag, Object writer) throws IOException {
        return impl.closeImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getBufferSize()I")
    public static Object getBufferSize(Object tag, Object writer) {
        return impl.getBufferSizeImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.getRemaining()I")
    public static Object getRemaining(Object tag, Object writer) {
        return impl.getRemainingImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.isAutoFlush()Z")
    public static Object isAutoFlush(Object tag, Object writer) {
        return impl.isAutoFlushImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.newLine()V")
    public static Object newLine(Object tag, Object writer) throws IOException {
        return impl.newLineImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Z)V")
    public static Object print(Object tag, Object writer, boolean pb) throws IOException {
        return impl.printImpl(tag, pb);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(C)V")
    public static Object print(Object tag, Object writer, char pc) throws IOException {
        return impl.printImpl(tag, pc);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print([C)V")
    public static Object print(Object tag, Object writer, char[] s) throws IOException {
        return impl.printImpl(tag, s);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(D)V")
    public static Object print(Object tag, Object writer, double pd) throws IOException {
        return impl.printImpl(tag, pd);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(F)V")
    public static Object print(Object tag, Object writer, float pf) throws IOException {
        return impl.printImpl(tag, pf);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(I)V")
    public static Object print(Object tag, Object writer, int pi) throws IOException {
        return impl.printImpl(tag, pi);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(J)V")
    public static Object print(Object tag, Object writer, long pl) throws IOException {
        return impl.printImpl(tag, pl);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/Object;)V")
    public static Object print(Object tag, Object writer, Object pobj) throws IOException {
        return impl.printImpl(tag, pobj);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.print(Ljava/lang/String;)V")
    public static Object print(Object tag, Object writer, String pstr) throws IOException {
        return impl.printImpl(tag, pstr);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Z)V")
    public static Object println(Object tag, Object writer, boolean pb) throws IOException {
        return impl.printlnImpl(tag, pb);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(C)V")
    public static Object println(Object tag, Object writer, char pc) throws IOException {
        return impl.printlnImpl(tag, pc);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println([C)V")
    public static Object println(Object tag, Object writer, char[] s) throws IOException {
        return impl.printlnImpl(tag, s);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(D)V")
    public static Object println(Object tag, Object writer, double pd) throws IOException {
        return impl.printlnImpl(tag, pd);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(F)V")
    public static Object println(Object tag, Object writer, float pf) throws IOException {
        return impl.printlnImpl(tag, pf);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(I)V")
    public static Object println(Object tag, Object writer, int pi) throws IOException {
        return impl.printlnImpl(tag, pi);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(J)V")
    public static Object println(Object tag, Object writer, long pl) throws IOException {
        return impl.printlnImpl(tag, pl);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/Object;)V")
    public static Object println(Object tag, Object writer, Object pobj) throws IOException {
        return impl.printlnImpl(tag, pobj);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println(Ljava/lang/String;)V")
    public static Object println(Object tag, Object writer, String pstr) throws IOException {
        return impl.printlnImpl(tag, pstr);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.println()V")
    public static Object println(Object tag, Object writer) throws IOException {
        return impl.printlnImpl(tag);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([C)V")
    public static Object write(Object tag, Object writer, char[] cbuf) throws IOException {
        return impl.writeImpl(tag, cbuf);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([CII)V")
    public static Object write(Object tag, Object writer, char[] buf, int off, int len) throws IOException {
        return impl.writeImpl(tag, buf, off, len);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(I)V")
    public static Object write(Object tag, Object writer, int d) throws IOException {
        return impl.writeImpl(tag, d);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;)V")
    public static Object write(Object tag, Object writer, String s) throws IOException {
        return impl.writeImpl(tag, s);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/lang/String;II)V")
    public static Object write(Object tag, Object writer, String s, int off, int len) throws IOException {
        return impl.writeImpl(tag, s, off, len);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write([BLjava/lang/String;)V")
    public static Object write(Object tag, Object writer, byte[] b, String c) throws IOException {
        return impl.writeImpl(tag, b, c);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.write(Ljava/nio/ByteBuffer;Ljava/lang/String;)V")
    public static Object write(Object tag, Object writer, Object o, String c) throws IOException {
        return impl.writeImpl(tag, o, c);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.setInitCharacterEncoding(Ljava/lang/String;Z)V")
    public static Object setInitCharacterEncoding(Object tag, Object writer, String characterEncoding, boolean initFromJSPEncoding) {
        return impl.setInitCharacterEncodingImpl(tag, characterEncoding, initFromJSPEncoding);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(C)Ljava/io/Writer;")
    public static Object append(Object tag, Object writer, char c) throws IOException {
        return impl.appendImpl(tag, c);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(Ljava/lang/CharSequence;II)Ljava/io/Writer;")
    public static Object append(Object tag, Object writer, CharSequence csq, int start, int end) throws IOException {
        return impl.appendImpl(tag, csq, start, end);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.append(Ljava/lang/CharSequence;)Ljava/io/Writer;")
    public static Object append(Object tag, Object writer, CharSequence csq) throws IOException {
        return impl.appendImpl(tag, csq);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.attributeChanged(Lweblogic/servlet/ServletResponseAttributeEvent;)V")
    public static Object attributeChanged(Object tag, Object writer, Object servletResponseAttributeEvent) {
        return impl.attributeChangedImpl(tag, servletResponseAttributeEvent);
    }

    @EnterHookFor(method = "weblogic/servlet/jsp/JspWriterImpl.releaseCharChunk()V")
    public static Object releaseCharChunk(Object tag, Object writer) {
        return impl.releaseCharChunkImpl(tag);
    }
}
