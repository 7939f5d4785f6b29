/*
 * Answers questions about loaded classes for the recompiler, using the instrumentation handle and
 * JVM-internal classes. Class bytes are found as ".class" resources through the class's own loader
 * and kept only if they are compatible with the loaded class. The checks for VM-anonymous and
 * magic-accessor classes use internal JDK types when they can be found and otherwise fall back to
 * weaker tests.
 */
package valvirel.core.recompiler;

import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.util.Arrays;

import valvirel.core.env.AgentClassChecker;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class DefaultClassInformationService implements ClassInformationService {

    /**
     * Bound by reflection to an internal JDK method; isSupported reports whether that method was
     * found on this JVM.
     */
    private static final MethodAccess<?> isVMAnonymousClass =
            new MethodAccess<>("sun/reflect/misc/ReflectUtil" + ".isVMAnonymousClass(Ljava/lang/Class;)Z");

    private final Instrumentation inst;

    private final Class<?> magicAccessorImpl;
    private final AgentClassChecker agentClassChecker;

    public DefaultClassInformationService(Instrumentation inst, AgentClassChecker agentClassChecker) {
        this.inst = inst;
        this.magicAccessorImpl = DefaultClassInformationService.getMagicAccessor();
        this.agentClassChecker = agentClassChecker;
    }

    @Override
    public Class<?>[] getAllLoadedClasses() { return this.inst.getAllLoadedClasses(); }

    @Override
    public ClassFileInfo getBytecodeForClass(final Class<?> type) {
        ClassFileInfo result = null;
        // Agent classes and a null type are never read, so they yield null. Any Throwable while
        // reading is reported to the self-test and also turns into null.
        if (type != null && !this.agentClassChecker.isAgentClass(type)) { try {
            ClassLoader classLoader = type.getClassLoader();
            String classFileName = type.getName().replace('.', '/') + ".class";
            InputStream classFileStream;
            // A null loader means the bootstrap loader, so the lookup falls back to the system
            // resource lookup. For example, "java.lang.String" becomes "java/lang/String.class".
            if (classLoader != null) {
                classFileStream = classLoader.getResourceAsStream(classFileName);
            } else {
                classFileStream = ClassLoader.getSystemResourceAsStream(classFileName);
            }

            if (classFileStream == null) {
                return null;
            }

            // The buffer is sized from available() and the loop stops when it is full or the
            // stream ends. If fewer bytes arrive, the array is trimmed to the count actually read.
            byte[] data = new byte[classFileStream.available()];
            int offset = 0;
            int read;
            while (offset < data.length && (read = classFileStream.read(data, offset, data.length - offset)) >= 0) {
                offset = offset + read;
            }
            if (offset < data.length) { data = Arrays.copyOf(data, offset); }
            result = new ClassFileInfo(data);
            // Bytes that do not match the loaded class are thrown away, so the caller gets null
            // rather than a wrong class file.
            if (!result.isCompatible(type)) {
                result = null;
            }
        } catch (Throwable t) { BuiltInSelfTest.RECOMPILER.failIfEnabled(t); result = null; } }

        return result;
    }

    @Override
    public boolean isVMAnonymousClass(final Class<?> type) {
        if (DefaultClassInformationService.isVMAnonymousClass.isSupported()) {
            return DefaultClassInformationService.isVMAnonymousClass.invokeBoolean(null, type);
        } else {
            // Without the internal method, a '/' in the class name is taken as the sign of a
            // VM-anonymous class.
            return type.getName().indexOf("/") > -1;
        }
    }

    @Override
    public boolean isMagicAccessorClass(Class<?> type) {
        // Also true for any subclass of the accessor class, and always false when neither location
        // could be loaded.
        return this.magicAccessorImpl != null && this.magicAccessorImpl.isAssignableFrom(type);
    }

    /**
     * The first lookup uses the bootstrap loader without initializing the class. The second uses
     * the caller's loader, and null is returned when neither name resolves.
     */
    private static Class<?> getMagicAccessor() {
        Class<?> result;

        try {
            // Older JDK location
            result = Class.forName("sun.reflect.MagicAccessorImpl", false, null);
        }
        catch (ClassNotFoundException e) {
            // Newer JDK location
            try {
                result = Class.forName("jdk.internal.reflect.MagicAccessorImpl");
            }
            catch (ClassNotFoundException e1) {
                // Not found.
                result = null;
            }
        }

        return result;
    }
}
