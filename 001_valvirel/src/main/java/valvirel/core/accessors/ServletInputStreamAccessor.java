/*
 * Resolves four ServletInputStream operations once from the API version's namespace prefix and
 * hands them out as MegamorphicMethod handles for callers to invoke. Each handle is built from a
 * JVM-style descriptor string: the prefix, then "/servlet/ServletInputStream", the method name,
 * the parameter types and the return type.
 */
package valvirel.core.accessors;

import valvirel.core.env.ServletApiVersion;
import valvirel.core.utils.MegamorphicMethod;

public final class ServletInputStreamAccessor {

    private final MegamorphicMethod<Integer> servletInputStream_readLine;

    private final MegamorphicMethod<Boolean> servletInputStream_isFinished;

    private final MegamorphicMethod<Boolean> servletInputStream_isReady;

    private final MegamorphicMethod<Void> servletInputStream_setReadListener;

    /**
     * Package-private, so only code in this package can build one; each descriptor is fixed here
     * and never reassigned.
     */
    ServletInputStreamAccessor(ServletApiVersion servletApiVersion) {
        String namespacePrefix = servletApiVersion.namespacePrefix;

        this.servletInputStream_readLine = new MegamorphicMethod<Integer>(namespacePrefix
            + "/servlet/ServletInputStream.readLine([BII)I");
        this.servletInputStream_isFinished = new MegamorphicMethod<Boolean>(namespacePrefix
            + "/servlet/ServletInputStream.isFinished()Z");
        this.servletInputStream_isReady = new MegamorphicMethod<Boolean>(namespacePrefix
            + "/servlet/ServletInputStream.isReady()Z");
        this.servletInputStream_setReadListener = new MegamorphicMethod<Void>(namespacePrefix
            + "/servlet/ServletInputStream.setReadListener(L" + namespacePrefix + "/servlet/ReadListener;)V");
    }

    public MegamorphicMethod<Integer> getServletInputStream_readLine() {
        return servletInputStream_readLine;
    }

    public MegamorphicMethod<Boolean> getServletInputStream_isFinished() {
        return servletInputStream_isFinished;
    }

    public MegamorphicMethod<Boolean> getServletInputStream_isReady() {
        return servletInputStream_isReady;
    }

    public MegamorphicMethod<Void> getServletInputStream_setReadListener() {
        return servletInputStream_setReadListener;
    }
}
