package valvirel.core.recompiler.asm;

/**
 * Lengths of the JVM instructions by opcode: a positive length for fixed-length instructions, {@code -2} or
 * {@code -3} for the instructions with a local variable index (their length, which WIDE widens), {@code -4} for
 * the variable-length switches, {@code 0} for WIDE and {@code -1} for an invalid opcode.
 */
public final class OpcodeLength {

    private static final byte[] LENGTHS = new byte[256];

    static {
        java.util.Arrays.fill(LENGTHS, (byte) -1);
        set(0, 15, 1);                      // NOP, constants
        set(16, 16, 2);                     // BIPUSH
        set(17, 17, 3);                     // SIPUSH
        set(18, 18, 2);                     // LDC
        set(19, 20, 3);                     // LDC_W, LDC2_W
        set(21, 25, -2);                    // ILOAD .. ALOAD
        set(26, 53, 1);                     // ILOAD_0 .. SALOAD
        set(54, 58, -2);                    // ISTORE .. ASTORE
        set(59, 131, 1);                    // ISTORE_0 .. LXOR
        set(132, 132, -3);                  // IINC
        set(133, 152, 1);                   // conversions, comparisons
        set(153, 168, 3);                   // IFEQ .. JSR
        set(169, 169, -2);                  // RET
        set(170, 171, -4);                  // TABLESWITCH, LOOKUPSWITCH
        set(172, 177, 1);                   // returns
        set(178, 184, 3);                   // field access, INVOKEVIRTUAL .. INVOKESTATIC
        set(185, 186, 5);                   // INVOKEINTERFACE, INVOKEDYNAMIC
        set(187, 187, 3);                   // NEW
        set(188, 188, 2);                   // NEWARRAY
        set(189, 189, 3);                   // ANEWARRAY
        set(190, 191, 1);                   // ARRAYLENGTH, ATHROW
        set(192, 193, 3);                   // CHECKCAST, INSTANCEOF
        set(194, 195, 1);                   // MONITORENTER, MONITOREXIT
        set(196, 196, 0);                   // WIDE
        set(197, 197, 4);                   // MULTIANEWARRAY
        set(198, 199, 3);                   // IFNULL, IFNONNULL
        set(200, 201, 5);                   // GOTO_W, JSR_W
    }

    private OpcodeLength() {
    }

    private static void set(int from, int to, int length) {
        for (int opcode = from; opcode <= to; opcode++) {
            LENGTHS[opcode] = (byte) length;
        }
    }

    public static int of(int opcode) {
        return LENGTHS[opcode & 0xFF];
    }
}
