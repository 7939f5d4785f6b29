/*
 * Wraps XMLDecoder so that separate entry and exit events open and close a deserialization
 * boundary on the backend. Decoded objects and string element values are tainted with the
 * XML_DESERIALIZATION source. readObjectImpl only decodes and taints; the boundary pairing relies
 * on the two event hooks. A custom exception listener stops reporting decoder exceptions once the
 * backend's hasAttackBeenFound returns true, and otherwise forwards them to the caller's listener
 * or prints them.
 */
package valvirel.core.deserial;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;

import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.XmlDecoderTrampoline;

public class XmlDecoderTrampolineImpl extends XmlDecoderTrampoline {

    private final Tainter tainter;
    private final DeserialBackend deserialBackend;

    public XmlDecoderTrampolineImpl(TaintingService taintingService,
                                    DeserialBackend deserialBackend,
                                    TaintDataFactory taintDataFactory) {
        tainter = Tainter.make(taintingService, TaintSource.XML_DESERIALIZATION, taintDataFactory);
        this.deserialBackend = deserialBackend;
    }

    @Override
    protected void readObjectEntryEvent() {
        deserialBackend.boundaryEntered();
    }

    @Override
    protected void readObjectExitEvent() {
        deserialBackend.boundaryExited();
    }

    @Override
    protected Object readObjectImpl(XMLDecoder thiz) {
        final Object result = thiz.readObject();

        return tainter.taint(result);
    }

    @Override
    protected void setExceptionListener(XMLDecoder thiz, ExceptionListener el) {
        // Any failure while setting the listener is swallowed, so decoding goes on with whatever
        // listener was already in place.
        try {
            thiz.setExceptionListener(el);
        } catch (Throwable e) {
            // ignored
        }
    }

    @Override
    protected void setCustomExceptionListener(XMLDecoder thiz, ExceptionListener el) {
        try {
            thiz.setExceptionListener(getDeserialExceptionListener(el));
        } catch (Throwable e) {
            // ignored
        }
    }

    /**
     * Only the result that was already computed is tainted; the receiver and the raw value are not
     * read.
     */
    @Override
    protected Object getStringElementValue(Object receiver, String value, Object result) {
        return tainter.taint(result);
    }

    private ExceptionListener getDeserialExceptionListener(final ExceptionListener originalListener) {
        if (originalListener != null) {
            return new ExceptionListener() {
                @Override
                public void exceptionThrown(Exception e) {
                    if (!deserialBackend.hasAttackBeenFound()) {
                        originalListener.exceptionThrown(e);
                    }
                }
            };
        }

        // When the caller gave no listener, exceptions are printed to standard error, each
        // followed by a "Continuing ..." line, again only while nothing has been found.
        return new ExceptionListener() {
            @Override
            public void exceptionThrown(Exception e) {
                if (!deserialBackend.hasAttackBeenFound()) {
                    logAsRI(e);
                }
            }
        };
    }

    private static void logAsRI(Exception e) {
        System.err.println(e);

        System.err.println("Continuing ...");
    }
}
