/*
 * Models the JVM verifier's view of one point in a method: an operand stack and local variables,
 * each holding either an Opcodes type constant or an internal class or array name. Longs and
 * doubles take two slots, the second filled with TOP, and push, pop, load and store keep to that
 * layout. Method descriptors can be unpacked onto the stack or into locals, and frames are copied
 * when control flow branches.
 */
package valvirel.core.recompiler;

import java.util.Arrays;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class FrameInfo implements Opcodes {

    /**
     * Indexed by the NEWARRAY operand codes from the JVM specification, 4 for boolean through 11
     * for long; indices 0 to 3 stay null.
     */
    static final String[] NEWARRAY_TYPES;
    static {
        NEWARRAY_TYPES = new String[12];
        NEWARRAY_TYPES[4] = "[Z"; // BOOLEAN
        NEWARRAY_TYPES[5] = "[C"; // CHAR
        NEWARRAY_TYPES[6] = "[F"; // FLOAT
        NEWARRAY_TYPES[7] = "[D"; // DOUBLE
        NEWARRAY_TYPES[8] = "[B"; // BYTE
        NEWARRAY_TYPES[9] = "[S"; // SHORT
        NEWARRAY_TYPES[10] = "[I"; // INT
        NEWARRAY_TYPES[11] = "[J"; // LONG
    }

    /**
     * stackCount is the number of slots in use, not the number of values: a long counts as 2.
     */
    int stackCount;
    Object[] stack;

    int localsCount;
    Object[] locals;

    private FrameInfo() {}

    FrameInfo(final int maxStack, final int maxLocals) { reset(maxStack, maxLocals); }

    private void reset(final int maxStack, final int maxLocals) {
        this.stackCount = 0;

        if (this.stack != null && this.stack.length >= maxStack) {
            Arrays.fill(this.stack, Integer.valueOf(this.stack.length));
        } else {
            this.stack = new Object[maxStack];
        }

        this.localsCount = 0;

        if (this.locals != null && this.locals.length >= maxLocals) {
            Arrays.fill(this.locals, Integer.valueOf(this.locals.length));
        } else {
            this.locals = new Object[maxLocals];
        }
    }

    public int getStackCount() { return this.stackCount; }

    /**
     * Depth 0 is the top slot, so with three slots in use peek(0) reads stack[2].
     */
    Object peek(final int depth) { return this.stack[this.stackCount - (depth + 1)]; }

    /**
     * With stackCount 0, pushing LONG sets stackCount to 2, writes LONG at index 0 and TOP at
     * index 1. An int push from 0 leaves stackCount 1 with the value at index 0.
     */
    void push(final Object type) {
        final int size = (type == Opcodes.LONG  ||  type == Opcodes.DOUBLE)  ?  2 : 1;
        final int pushIndex = this.stackCount + size;
        this.stackCount = (char) pushIndex;
        this.stack[pushIndex - size] = type;
        if (size == 2) { this.stack[pushIndex - 1] = Opcodes.TOP; }
    }

    /**
     * Lowers stackCount by size and returns the slot now at the top; a size of zero or less
     * changes nothing and returns null.
     */
    Object pop(final int size) { return (size > 0)  ?  this.stack[this.stackCount -= size]  :  null; }

    void load(final int location) { push(this.locals[location]); }

    /** Pop a value off the stack and save it in the local variables. */
    void store(final int location) {
        Object type = pop(1);
        // After a long or double the top slot is its TOP filler, so a second pop is needed to
        // reach the real type.
        if (type == Opcodes.TOP) { type = pop(1); }
        store(location, type);
    }

    /**
     * Returns the number of slots written, 1 or 2, and raises localsCount only when the value
     * reaches past it. Storing LONG at 3 fills locals 3 and 4 and makes localsCount at least 5.
     */
    int store(final int location, final Object type) {
        final int size = (type == Opcodes.LONG  ||  type == Opcodes.DOUBLE)  ?  2 : 1;
        final int storeIndex = location + size;
        if (storeIndex > this.localsCount) { this.localsCount = (char) storeIndex; }
        if (size == 2) { this.locals[storeIndex - 1] = Opcodes.TOP; }
        this.locals[storeIndex - size] = type;
        return size;
    }

    /** Extract argument types from ASM method specification and push them but no return type. */
    void pushDescriptor(final String descriptor, final int start) { storeDescriptor(-1, descriptor, start); }

    /** Extract argument types from ASM method specification and store them but no return type. */
    int storeDescriptor(int location, final String descriptor, int pos) {
        do {
            final Object type;
            final char letter = descriptor.charAt(pos);
            switch (letter) {
                case ')':
                    return location;

                case 'V':
                    return location;

                case 'J':
                    type = Opcodes.LONG;
                    break;

                case 'F':
                    type = Opcodes.FLOAT;
                    break;

                case 'D':
                    type = Opcodes.DOUBLE;
                    break;

                case 'L':
                    pos++;
                    final int next = descriptor.indexOf(';', pos);
                    type = descriptor.substring(pos, next);
                    pos = next;
                    break;

                case '[':
                    final int start = pos;
                    int cur = pos;
                    // Skips every array dimension. For "[I" the type ends at 'I', giving "[I"; for
                    // "[[Ljava/lang/String;" it ends at ';', so the whole descriptor becomes the
                    // type.
                    while (descriptor.charAt(++cur) == '[') {}  /* consume */
                    if (descriptor.charAt(cur) != 'L') {  // Primitive element type ends at its letter, object type at ';'.
                        pos = cur;
                    } else {
                        pos = descriptor.indexOf(';', cur);
                    }
                    type = descriptor.substring(start, pos + 1);
                    break;

                case 'B':
                case 'C':
                case 'S':
                case 'Z':
                case 'I':
                    type = Opcodes.INTEGER;
                    break;

                case '(':
                    // Skip entry parenthesis.
                    pos++;
                    continue;

                default:
                    throw RecompilerError.invalidState("letter:" + letter);
            }

            pos++;

            // Negative location pushes onto the stack instead of storing in locals.
            if (location < 0) {
                push(type);
            } else {
                location = location + store(location, type);
            }
        } while (pos < descriptor.length());
        return location;
    }

    /**
     * Maps a constant's Java class to its frame type; a Type constant of any sort other than
     * object, array or method raises an error.
     */
    void pushConstant(Object cst) {
        Class<?> type = cst.getClass();
        if (type == String.class) {
            push("java/lang/String");
        } else if (type == Integer.class) {
            push(Opcodes.INTEGER);
        } else if (type == Type.class) {
            int sort = ((Type) cst).getSort();
            if (sort == Type.OBJECT || sort == Type.ARRAY) {
                push("java/lang/Class");
            } else if (sort == Type.METHOD) {
                push("java/lang/invoke/MethodType");
            } else {
                throw RecompilerError.invalidState("sort:" + sort);
            }
        } else if (type == Handle.class) {
            push("java/lang/invoke/MethodHandle");
        } else if (type == Float.class) {
            push(FLOAT);
        } else if (type == Long.class) {
            push(LONG);
        } else if (type == Double.class) {
            push(DOUBLE);
        } else {
            throw RecompilerError.invalidState("type:" + type);
        }

    }

    FrameInfo copy() { return copyTo(null); }

    /**
     * Reuses the target's arrays when they are long enough, copying only the slots in use;
     * otherwise the whole source array is cloned at full length.
     */
    private FrameInfo copyTo(FrameInfo target) {
        if (target == null) { target = new FrameInfo(); }
        target.localsCount = this.localsCount;
        if (target.locals != null  &&  target.locals.length >= this.localsCount) {
            System.arraycopy(this.locals, 0, target.locals, 0, this.localsCount);
        } else {
            target.locals = Arrays.copyOf(this.locals, this.locals.length);
        }
        target.stackCount = this.stackCount;
        if (target.stack != null  &&  target.stack.length >= this.stackCount) {
            System.arraycopy(this.stack, 0, target.stack, 0, this.stackCount);
        } else {
            target.stack = Arrays.copyOf(this.stack, this.stack.length);
        }

        return target;
    }

    /**
     * A label that carries a type name alongside its position.
     */
    @SuppressWarnings("SerializableInnerClassWithNonSerializableOuterClass")
    public static final class NewLabel extends Label {
        public final String type;
        NewLabel(final String type) { this.type = type; }
    }
}
