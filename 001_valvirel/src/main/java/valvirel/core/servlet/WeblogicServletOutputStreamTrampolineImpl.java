package valvirel.core.servlet;

import java.io.IOException;

import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.recompiler.Tag;
import valvirel.core.trampolines.WeblogicServletOutputStreamTrampoline;

/**
 * Writes the output of a WebLogic servlet output stream that ServletResponseTraps tagged with a
 * {@link ServletOutputStreamProxy} through that proxy, so that the output is verified.
 */
public class WeblogicServletOutputStreamTrampolineImpl extends WeblogicServletOutputStreamTrampoline {

    private static ServletOutputStreamProxy proxyOf(Object target) {
        final Tag tag = (Tag) target;
        if (tag != null && tag.reference instanceof ServletOutputStreamProxy) {
            return (ServletOutputStreamProxy) tag.reference;
        }
        return null;
    }

    @Override
    protected Object isReadyImpl(Object target) {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            return new ReturnAction(proxy.isReady());
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, boolean b) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(b);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, char c) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(c);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, double d) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(d);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, float f) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(f);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, int i) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(i);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, long l) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(l);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printImpl(Object target, String s) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.print(s);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, boolean b) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(b);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, char c) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(c);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, double d) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(d);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, float f) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(f);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, int i) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(i);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, long l) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(l);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object printlnImpl(Object target, String s) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.println(s);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object setWriteListenerImpl(Object target, Object writeListener) {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.setWriteListener(writeListener);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, byte[] b) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.write(b);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, byte[] b, int off, int len) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.write(b, off, len);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object writeImpl(Object target, int b) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.write(b);
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object flushImpl(Object target) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.flush();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }

    @Override
    protected Object closeImpl(Object target) throws IOException {
        final ServletOutputStreamProxy proxy = proxyOf(target);
        if (proxy != null) {
            proxy.close();
            return ReturnAction.RETURN_VOID;
        }
        return Action.NOP;
    }
}
