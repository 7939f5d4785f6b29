package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicJspWriterTrampoline;
import valvirel.core.utils.MegamorphicMethod;

public class WeblogicJspWriterTrampolineImpl extends WeblogicJspWriterTrampoline {

    @Override
    protected Object clearImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.clear();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object clearBufferImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.clearBuffer();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object flushImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.flush();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object closeImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.close();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object getBufferSizeImpl(Object target) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.getBufferSize());
        }
        return Action.NOP;
    }

    @Override
    protected Object getRemainingImpl(Object target) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.getRemaining());
        }
        return Action.NOP;
    }

    @Override
    protected Object isAutoFlushImpl(Object target) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.isAutoFlush());
        }
        return Action.NOP;
    }

    @Override
    protected Object newLineImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.newLine();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, boolean pb) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pb);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, char pc) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pc);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, char[] s) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(s);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, double pd) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pd);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, float pf) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pf);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, int pi) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pi);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, long pl) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pl);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, Object pobj) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pobj);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, String pstr) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.print(pstr);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, boolean pb) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pb);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, char pc) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pc);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, char[] s) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(s);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, double pd) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pd);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, float pf) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pf);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, int pi) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pi);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, long pl) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pl);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, Object pobj) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pobj);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, String pstr) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println(pstr);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.println();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, char[] cbuf) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(cbuf);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, char[] buf, int off, int len) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(buf, off, len);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, int d) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(d);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, String s) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(s);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, String s, int off, int len) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(s, off, len);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, byte[] b, String c) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(b, c);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, Object o, String c) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.write(o, c);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object setInitCharacterEncodingImpl(Object target, String characterEncoding, boolean initFromJSPEncoding) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            proxy.setInitCharacterEncoding(characterEncoding, initFromJSPEncoding);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object appendImpl(Object target, char c) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.append(c));
        }
        return Action.NOP;
    }

    @Override
    protected Object appendImpl(Object target, CharSequence csq, int start, int end) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.append(csq, start, end));
        }
        return Action.NOP;
    }

    @Override
    protected Object appendImpl(Object target, CharSequence csq) throws IOException {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            return new ReturnAction(proxy.append(csq));
        }
        return Action.NOP;
    }

    private static final MegamorphicMethod attributeChanged
        = new MegamorphicMethod("weblogic/servlet/jsp/JspWriterImpl.attributeChanged(Lweblogic/servlet/ServletResponseAttributeEvent;)V");

    @Override
    protected Object attributeChangedImpl(Object target, Object servletResponseAttributeEvent) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            final Object servletOutput = proxy.getServletOutput();
            attributeChanged.invoke(servletOutput, servletResponseAttributeEvent);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    private static final MegamorphicMethod releaseCharChunk
        = new MegamorphicMethod("weblogic/servlet/jsp/JspWriterImpl.releaseCharChunk()V");

    @Override
    protected Object releaseCharChunkImpl(Object target) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof JspWriterProxy) {
            final JspWriterProxy proxy = (JspWriterProxy) tag.reference;
            final Object servletOutput = proxy.getServletOutput();
            releaseCharChunk.invoke(servletOutput);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

}
