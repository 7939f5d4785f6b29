/*
 * Brackets ObjectInputStream reads with deserialization boundary calls on the backend and taints
 * every object or string a read returns. Each no-argument entry hook opens a boundary. The
 * matching overload, which takes the exception and the result, closes that boundary in a finally
 * block, so every opened boundary is closed even when the read fails. Only successful results are
 * tainted. A failed read rethrows the original throwable. Pause and resume calls, hashCode
 * notices, system-access notices and sleep calls are passed on to the backend.
 */
package valvirel.core.deserial;

import java.io.InputStream;
import java.io.ObjectInputStream;

import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.tainting.TaintingService;
import valvirel.core.trampolines.DeserialTrampoline;

public final class DeserialTrampolineImpl extends DeserialTrampoline {

    private final Tainter tainter;
    private final DeserialBackend deserialBackend;
    private final DeserialConfiguration deserialAccessConfiguration;

    public DeserialTrampolineImpl(TaintingService taintingService,
                                  DeserialBackend deserialBackend,
                                  DeserialConfiguration deserialAccessConfiguration,
                                  TaintDataFactory taintDataFactory) {
        // Every value tainted here is tagged with the JAVA_DESERIALIZATION source.
        tainter = Tainter.make(taintingService, TaintSource.JAVA_DESERIALIZATION, taintDataFactory);
        this.deserialBackend = deserialBackend;
        this.deserialAccessConfiguration = deserialAccessConfiguration;
    }

    @Override
    public void pauseDetection(String privilege) {
        deserialBackend.pauseDeEscalation(privilege);
    }

    @Override
    public void resumeDetection(String privilege) {
        deserialBackend.resumeDeEscalation(privilege);
    }

    @Override
    protected Object readObjectImpl(ObjectInputStream thiz) {
        // Opens the boundary before the read runs. The matching boundaryExited call sits in the
        // overload that takes the exception and result, so changing one side without the other
        // leaves entries and exits unpaired.
        deserialBackend.boundaryEntered();
        return null;
    }

    @Override
    protected Object readUnsharedImpl(ObjectInputStream thiz) {
        deserialBackend.boundaryEntered();
        return null;
    }

    @Override
    protected Object readObjectImpl(Throwable exception, Object result, ObjectInputStream thiz) throws Throwable {
        // The finally block closes the boundary whether the read failed, succeeded or tainting
        // itself threw, and it runs before the tainted result is returned.
        try {
            if (exception == null)
                return tainter.taint(result);
        } finally {
            deserialBackend.boundaryExited();
        }

        // This line is reached only when the read failed; the original throwable is rethrown
        // unchanged and nothing is tainted.
        throw exception;
    }

    @Override
    protected Object readUnsharedImpl(Throwable exception, Object result, ObjectInputStream thiz) throws Throwable {
        try {
            if (exception == null)
                return tainter.taint(result);
        } finally {
            deserialBackend.boundaryExited();
        }

        throw exception;
    }

    @Override
    protected String readLongUTFImpl(Throwable exception, String result, ObjectInputStream thiz) throws Throwable {
        // String reads are not wrapped in boundary calls; a failure is rethrown as it is, and only
        // a successful result is tainted.
        if (exception != null)
            throw exception;

        return tainter.taint(result);
    }

    @Override
    protected String readLineImpl(Throwable exception, String result, ObjectInputStream thiz) throws Throwable {
        if (exception != null)
            throw exception;

        return tainter.taint(result);
    }

    @Override
    protected String readStringImpl(Throwable exception, String result, ObjectInputStream thiz, boolean unshared) throws Throwable {
        if (exception != null)
            throw exception;

        return tainter.taint(result);
    }

    @Override
    protected String readTypeStringImpl(Throwable exception, String result, ObjectInputStream thiz) throws Throwable {
        if (exception != null)
            throw exception;

        return tainter.taint(result);
    }

    @Override
    protected String readUTFImpl(Throwable exception, String result, ObjectInputStream thiz) throws Throwable {
        if (exception != null)
            throw exception;

        return tainter.taint(result);
    }

    @Override
    protected InputStream java_io_ObjectInputStreamImpl(InputStream original) {
        // The stream passes through unchanged.
        return original;
    }


    @Override
    protected void hashCodeInvoked(String msg) {
        deserialBackend.hashCodeInvoked(msg);
    }

    @Override
    protected void checkAccess(String accessInvocationMsg) {
        deserialBackend.checkSystemAccess(accessInvocationMsg);
    }

    @Override
    protected void sleepImpl(long millisToSleep, int nanosToSleep) {
        // An allowed sleep returns without any check, and only the millisecond part is tested,
        // since nanosToSleep is never read. Any other sleep is reported to the backend as a system
        // access named java.lang.Thread.sleep().
        if (deserialAccessConfiguration.isSleepAllowed(millisToSleep)) {
            return;
        }
        deserialBackend.checkSystemAccess("java.lang.Thread.sleep()");
    }
}
