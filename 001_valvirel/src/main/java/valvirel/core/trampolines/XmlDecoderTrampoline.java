package valvirel.core.trampolines;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.hook.ExitHookFor;
import valvirel.core.hook.InvokeHookFor;

/**
 * XML deserialization with {@link XMLDecoder}: each readObject is a deserialization boundary, during which the
 * decoder's exception listener stays quiet once an attack was found, and the strings it decodes are tainted.
 */
public abstract class XmlDecoderTrampoline extends BootstrapTrampoline {
    private static XmlDecoderTrampoline impl;

    protected XmlDecoderTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract void readObjectEntryEvent();

    protected abstract void readObjectExitEvent();

    protected abstract Object readObjectImpl(XMLDecoder thiz);

    protected abstract void setExceptionListener(XMLDecoder thiz, ExceptionListener el);

    protected abstract void setCustomExceptionListener(XMLDecoder thiz, ExceptionListener el);

    protected abstract Object getStringElementValue(Object receiver, String value, Object result);

    @InvokeHookFor(method = "java/beans/XMLDecoder.readObject()Ljava/lang/Object;")
    public static Object readObject(XMLDecoder thiz) {
        final ExceptionListener listener = thiz.getExceptionListener();
        impl.setCustomExceptionListener(thiz, listener);
        impl.readObjectEntryEvent();
        try {
            return impl.readObjectImpl(thiz);
        } finally {
            impl.readObjectExitEvent();
            impl.setExceptionListener(thiz, listener);
        }
    }

    @ExitHookFor(method = "com/sun/beans/decoder/StringElementHandler.getValue(Ljava/lang/String;)Ljava/lang/Object;")
    public static Object getValue(Object tag, Object receiver, String value, Object result) {
        return impl.getStringElementValue(receiver, value, result);
    }
}
