package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

/**
 * A transformer that leaves classes unchanged and returns
 * a copy of each class file buffer it is given.
 */
final class HotSpot11IAEWorkaroundTransformer implements ClassFileTransformer {

    /**
     * Returns a fresh copy of the buffer, never the same array, with no bytes changed. A null
     * buffer gives null, which tells the instrumentation API that no transformation took place.
     */
    @Override
    public byte[] transform(
            ClassLoader loader,
            String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain,
            byte[] classfileBuffer)
            throws IllegalClassFormatException {

        byte[] transformedClass = null;

        if (classfileBuffer != null)
            transformedClass = classfileBuffer.clone();

        return transformedClass;
    }
}
