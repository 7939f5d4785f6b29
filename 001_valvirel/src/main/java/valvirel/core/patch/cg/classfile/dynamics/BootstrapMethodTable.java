/*
 * Reads the class file's bootstrap methods table and then checks how its entries refer to one
 * another. read parses a u2 count and that many entries, requires the stream to end exactly there,
 * and then runs a Validator. The Validator walks from each entry, through arguments that are
 * DynamicInfo constants, to the entries those constants name. It uses an explicit stack instead of
 * recursion and stores its progress in each entry's nextArgToValidate. Validation therefore
 * mutates the entries, and a later pass over an entry that is already valid returns at once.
 */
package valvirel.core.patch.cg.classfile.dynamics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.Constant;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.DynamicInfo;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class BootstrapMethodTable {

    /**
     * Shared table with no entries: size() is 0 and every getBootstrapMethod call throws.
     */
    public static final BootstrapMethodTable EMPTY = new BootstrapMethodTable(Collections.emptyList());

    private final List<BootstrapMethod> bootstrapMethods;

    private BootstrapMethodTable(List<BootstrapMethod> bootstrapMethods) {
        this.bootstrapMethods = bootstrapMethods;
    }

    public BootstrapMethod getBootstrapMethod(int index) {
        if ((index < 0) || (index >= bootstrapMethods.size())) {
            throw new IllegalArgumentException("Bootstrap method index " + index + " is out of range " +
                    "[0, " + bootstrapMethods.size() + ")");
        }
        return bootstrapMethods.get(index);
    }

    public int size() {
        return bootstrapMethods.size();
    }

    public static BootstrapMethodTable read(ByteStream byteStream, ConstantPool constantPool) throws FormatException {
        BootstrapMethodTable result = parse(byteStream, constantPool);

        // Trailing bytes after the last entry are rejected before any reference checks run.
        byteStream.verifyEof();

        validateReferences(result, constantPool);

        return result;
    }

    private static BootstrapMethodTable parse(ByteStream byteStream, ConstantPool constantPool)
            throws FormatException
    {
        Mark mark = byteStream.mark();

        try {
            int bmCount = byteStream.readUShort("bootstrap method count");

            List<BootstrapMethod> methodList = new ArrayList<>(bmCount);

            for (int i = 0; i < bmCount; ++i) {
                methodList.add(BootstrapMethod.read(byteStream, constantPool, i));
            }

            return new BootstrapMethodTable(methodList);
        }
        catch (FormatException e) {
            throw new FormatException(mark, "Malformed bootstrap methods table", e);
        }
    }

    private static void validateReferences(BootstrapMethodTable bootstrapMethodTable, ConstantPool constantPool) {
        new Validator(bootstrapMethodTable, constantPool).validate();
    }

    private static class Validator {

        private final BootstrapMethodTable table;
        private final ConstantPool pool;
        /**
         * Entries whose arguments are still being walked; the top entry is the one advanced next,
         * and every entry on the stack is visited but not yet valid.
         */
        private final Stack<BootstrapMethod> activeMethods = new Stack<>();

        Validator(BootstrapMethodTable table, ConstantPool pool) {
            this.table = table;
            this.pool = pool;
        }

        void validate() {
            for (int i = 0; i < table.size(); ++i) {
                try {
                    // Any failure, including an out-of-range bootstrap index from
                    // getBootstrapMethod, surfaces as an IllegalStateException naming the root
                    // entry i, which need not be the entry at fault.
                    validate(i);
                }
                catch (Exception e) {
                    throw new IllegalStateException("Invalid bootstrap table entry at index " + i, e);
                }
            }
        }

        private void validate(int tableIndex) {
            BootstrapMethod bootstrapMethod = table.getBootstrapMethod(tableIndex);
            // An entry already reached as a dependency of an earlier root needs no second walk.
            if (bootstrapMethod.isValid()) {
                return;
            }

            activeMethods.push(bootstrapMethod);

            try {
                resolveTransitiveDeps();
            }
            catch (PoolAccessException e) {
                throw new IllegalStateException("Invalid bootstrap method table definition");
            }
        }

        /**
         * Trace: entry 0 has one argument, a DynamicInfo naming entry 1, and entry 1 has none.
         * Push 0. Entry 0 advances to argument 0 and pushes 1. Entry 1 advances to 0, which equals
         * its length, so it becomes valid and pops. Entry 0 advances to 1, equal to its length,
         * and pops.
         */
        private void resolveTransitiveDeps() throws PoolAccessException {
            while (!activeMethods.isEmpty()) {
                processTopMethod();
            }
        }

        private void processTopMethod() throws PoolAccessException {
            BootstrapMethod nextMethod = activeMethods.peek();

            // Advancing before the check means a freshly pushed entry, sitting at -1, starts at
            // argument 0.
            ++nextMethod.nextArgToValidate;

            if (nextMethod.isValid()) {
                activeMethods.pop();
            }
            else {
                enqueueNextDependency(nextMethod);
            }
        }

        private void enqueueNextDependency(BootstrapMethod nextMethod) throws PoolAccessException {
            int bootstrapArgIndex = nextMethod.getBootstrapArgumentIndices()[nextMethod.nextArgToValidate];

            Constant arg = pool.get(bootstrapArgIndex);
            // An invokedynamic constant is rejected outright as a bootstrap argument, while kinds
            // other than DynamicInfo need no further walk.
            if (arg.getKind() == Constants.INVOKE_DYNAMIC_INFO) {
                throw new IllegalStateException("Invalid reference to invokedynamic info at the constant pool index " +
                        bootstrapArgIndex);
            }
            if (arg.getKind() != Constants.DYNAMIC_INFO) {
                return;
            }

            DynamicInfo bootstrapCall = (DynamicInfo) arg.getValue();
            BootstrapMethod dependency = table.getBootstrapMethod(bootstrapCall.getBootstrapMethodIndex());

            if (!dependency.isVisited()) {
                activeMethods.push(dependency);
            }
            else if (!dependency.isValid()) {
                throw new IllegalStateException("A cyclic reference between bootstrap methods is detected involving " +
                        "an entry at index " + bootstrapCall.getBootstrapMethodIndex());
            }
            /* A dependency that has been already visited, and is valid does not need to be processed again. */
        }

    }

}
