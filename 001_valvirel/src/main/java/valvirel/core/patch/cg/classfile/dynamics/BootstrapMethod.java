/*
 * Parses one entry of a bootstrap methods table and holds the per-entry state that the table's
 * validator uses for its depth-first walk. read consumes a u2 method handle index, resolved
 * through the constant pool as a METHOD_HANDLE, then a u2 argument count and that many u2 argument
 * indices. The argument indices stay raw pool indices.
 */
package valvirel.core.patch.cg.classfile.dynamics;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.MethodHandle;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class BootstrapMethod {

    private final MethodHandle methodHandle;
    private final int[] bootstrapArgumentIndices;

    /**
     * Walk state: -1 means not yet visited, 0 up to length-1 is the argument currently being
     * checked, and length or more means every argument has been checked. With zero arguments, the
     * first increment to 0 already counts as valid.
     */
    int nextArgToValidate = -1;

    BootstrapMethod(MethodHandle methodHandle, int[] bootstrapArgumentIndices) {
        this.methodHandle = methodHandle;
        this.bootstrapArgumentIndices = bootstrapArgumentIndices;
    }

    public MethodHandle getMethodHandle() {
        return methodHandle;
    }

    public int[] getBootstrapArgumentIndices() {
        return bootstrapArgumentIndices;
    }

    boolean isValid() {
        return (nextArgToValidate >= bootstrapArgumentIndices.length);
    }

    boolean isBeingProcessed() {
        return (isVisited() && !isValid());
    }

    boolean isVisited() {
        return (nextArgToValidate >= 0);
    }

    /**
     * Pool-lookup and format failures are both rewrapped with the mark taken at the entry's start
     * and with the entry index, so the error points at where this entry begins.
     */
    public static BootstrapMethod read(ByteStream byteStream, ConstantPool constantPool, int index)
            throws FormatException
    {
        Mark mark = byteStream.mark();

        try {
            MethodHandle methodHandle = constantPool.get(Constants.METHOD_HANDLE,
                    byteStream.readUShort("bootstrap method index"));

            int argCount = byteStream.readUShort("bootstrap argument count");

            int[] argIndices = new int[argCount];
            for (int j = 0; j < argCount; ++j) {
                argIndices[j] = byteStream.readUShort("bootstrap argument index");
            }

            return new BootstrapMethod(methodHandle, argIndices);
        }
        catch (PoolAccessException e) {
            throw new FormatException(mark, "Malformed bootstrap method index=" + index, e);
        }
        catch (FormatException e) {
            throw new FormatException(mark, "Malformed bootstrap method index=" + index, e);
        }
    }

}
