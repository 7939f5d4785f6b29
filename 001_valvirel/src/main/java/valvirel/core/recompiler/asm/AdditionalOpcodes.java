package valvirel.core.recompiler.asm;

import org.objectweb.asm.Opcodes;

/**
 * The ASM opcodes and frame types, with the additions the recompiler uses when it tracks the data flow of a method.
 */
public interface AdditionalOpcodes extends Opcodes {

    /**
     * The verification type of a return address pushed by JSR (no frame type of its own in the class file format).
     */
    Integer RETURN_ADDRESS = Integer.valueOf(-1);
}
