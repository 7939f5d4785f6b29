/*
 * Describes one synthetic, transient field to be added to a recompiled class and writes it through
 * the visitor's class writer. All injected names share a per-JVM prefix, chosen at class-load
 * time, followed by the caller's suffix.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class FieldInjector implements Opcodes {

    /**
     * Random prefix for injected field names, to avoid clashes with existing fields.
     */
    private static final String FIELD_NAME_PREFIX;

    static {
        // Keeps the low 32 bits of a random double's bit pattern and retries until they form a
        // non-negative int of at least five digits. Only the first five digits are used; for
        // example, 1234567 gives "12345", which is placed between a fixed literal and "_".
        for (;;) {
            String nextID;
            int recompiledFieldID = (int) Double.doubleToRawLongBits(Math.random());
            nextID = String.valueOf(recompiledFieldID);
            if (recompiledFieldID >= 0 && nextID.length() >= 5) {
                FIELD_NAME_PREFIX = "waratek$" + nextID.substring(0, 5) + "_";
                break;
            }
        }
    }

    private static final int REQUIRED_ACCESS_FLAGS = ACC_SYNTHETIC | ACC_TRANSIENT;

    private final String name;
    private final String descriptor;
    private final int accessFlags;

    FieldInjector(final String nameSuffix, final Class type, final int accessFlags) {
        this(nameSuffix, Type.getType(type).getDescriptor(), accessFlags);
    }

    private FieldInjector(final String nameSuffix, final String fieldDescriptor, final int accessFlags) {
        this.name = FIELD_NAME_PREFIX.concat(nameSuffix);
        this.descriptor = fieldDescriptor;
        // Synthetic and transient are always set, whatever flags the caller passes.
        this.accessFlags =  REQUIRED_ACCESS_FLAGS  |  accessFlags;
    }

    @SuppressWarnings("unused")
    public String getName() { return this.name; }

    public String getDescriptor() { return this.descriptor; }

    void injectField(final RecompilerClassVisitor cv) {
        final FieldVisitor fv = cv.getClassWriter().visitField(this.accessFlags,
                                                               this.name,
                                                               this.descriptor,
                                                               null,  // signature (generics)
                                                               null); // (no initialization value)
        fv.visitEnd();
    }

}
