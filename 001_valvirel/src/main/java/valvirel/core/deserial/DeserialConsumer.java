/*
 * Rewrites bytecode so that calls to `ObjectInputStream`'s `InputStream` constructor and to a
 * fixed set of deserialization read methods go through static methods on `DeserialTrampoline`. A
 * `MethodConsumerFactory` creates one consumer per class visitor. The recompiler then feeds each
 * method call instruction to `consumeMethodInsn`. That method decides, from the owner, name and
 * descriptor, whether to inject a pre hook, a post hook or a constructor hook. Stack contents are
 * read from the data flow table at the current instruction. The post hook parks every operand in
 * temporary locals so it can rebuild the caller's stack on both the normal and the exception path.
 * Any failure while injecting flips the shared `CutOffSwitch` before the error is rethrown.
 */
package valvirel.core.deserial;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodInjector;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.trampolines.DeserialTrampoline;
import valvirel.core.utils.UnsafeUtils;

/**
 * {@link MethodConsumer} implementation for de-escalation in the deserial package.
 */
final class DeserialConsumer extends MethodConsumer implements Opcodes {

    // format is: name + descriptor
    private static final String[] PRE_HOOKS = {
            "readObject()Ljava/lang/Object;", "readUnshared()Ljava/lang/Object;",
            "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;"
    };

    /**
     * Post-hooked calls are wrapped so the trampoline sees the result or the thrown exception;
     * `readObject`, `readUnshared` and `resolveClass` appear in both lists, so they get a pre hook
     * and a post hook.
     */
    private static final String[] POST_HOOKS = {
            "readObject()Ljava/lang/Object;", "readUnshared()Ljava/lang/Object;",
            "readLongUTF()Ljava/lang/String;", "readLine()Ljava/lang/String;",
            "readString(Z)Ljava/lang/String;", "readTypeString()Ljava/lang/String;",
            "readUTF()Ljava/lang/String;", "resolveClass(Ljava/io/ObjectStreamClass;)Ljava/lang/Class;"
    };

    /**
     * Honoured only when the owner is `java/io/ObjectInputStream`, unlike the pre and post lists,
     * which match on name and descriptor alone for any owner.
     */
    private static final String[] CONSTRUCTOR_HOOKS = {
            "<init>(Ljava/io/InputStream;)V",
    };

    /**
     * Shared with the backend, so disabling it here turns off all deserial checks, not just this
     * rewrite.
     */
    private final CutOffSwitch cutOffSwitch;

    DeserialConsumer(final RecompilerClassVisitor recompilerClassVisitor, final CutOffSwitch cutOffSwitch) {
        super(recompilerClassVisitor);
        this.cutOffSwitch = cutOffSwitch;
    }

    /**
     * Used by the factory to pick classes whose constant pool references a hook. For example,
     * `readLine()Ljava/lang/String;` matches whatever class declares it, because only the
     * constructor entry is tied to `ObjectInputStream`.
     */
    static boolean isTargetMethod(final String klass, final String name, final String desc) {
        if(klass.equals("java/io/ObjectInputStream") && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc)) {
            return true;
        }
        return isTargetMethod(PRE_HOOKS, name, desc) || isTargetMethod(POST_HOOKS, name, desc);
    }

    /**
     * @param description method descriptor
     * @return true if name followed by description equals any entry of targetMethods
     */
    private static boolean isTargetMethod(final String[] targetMethods, final String name, final String description) {
        // An entry matches when it begins with `name` and `description` follows immediately at
        // offset `name.length()`; for example `readObject` plus `()Ljava/lang/Object;` matches the
        // first pre-hook entry.
        for(final String method: targetMethods) {
            if(method.regionMatches(0, name, 0, name.length())
                    && method.regionMatches(name.length(), description, 0, description.length())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeMethodInsn(final int opcode, final String owner, final String name, final String desc,
            final boolean itf) {
        try {
            // The constructor check comes before the static-call exit. The trampoline call goes in
            // front of the original `<init>` instruction, and returning false leaves that
            // instruction to be emitted as usual.
            if(owner.equals("java/io/ObjectInputStream") && isTargetMethod(CONSTRUCTOR_HOOKS, name, desc)) {
                injectConstructorHook();
                return false;
            }
            else if (opcode == Opcodes.INVOKESTATIC){ // static method. do not handle
                // Static calls get no pre or post hook, so the hooks can count on a receiver being
                // on the stack.
                return false;
            }

            // The pre hook runs first and leaves the operands unchanged, so the post hook that
            // follows still finds the original call's receiver and arguments.
            if(isTargetMethod(PRE_HOOKS, name, desc)) {
                injectPreHook(opcode, name, desc);
            }
            if(isTargetMethod(POST_HOOKS, name, desc)) {
                return injectPostHook(opcode, owner, name, desc);
            }
            return false;
        } catch(Throwable e) {
            VMLog.debugWithTrace(LogCategory.DESERIAL, e);
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled(e);
            // In-case we cannot handle an unexpected exception, cut-off
            // all de-escalation.
            cutOffSwitch.disable();
            // The switch is disabled before the rethrow, so even if the error ends this class's
            // rewrite, later deserial checks already see the backend as disabled.
            UnsafeUtils.throwException(e);
            return false;
        }
    }

    private boolean injectConstructorHook() {
        // Consumes the `InputStream` argument on top of the stack and pushes the stream returned
        // by the trampoline, which the original constructor then receives.
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, DeserialTrampoline.SLASH_NAME, "java_io_ObjectInputStream",
                "(Ljava/io/InputStream;)Ljava/io/InputStream;", false);
        return false; // return false = no stopRecompilation
    }

    private int injectSaveAllOperands() {
        final int pc = getCurrentInstruction();

        final int stackCount = getDataFlowTable().getStackCount(pc);
        // One slot more than the operands is reserved; the post hook's exception path stores the
        // caught `Throwable` at `index + stackCount`.
        int index = getInjector().allocTempVariables(stackCount + 1);
        int i = index;
        for(int c = 0; c < stackCount; c++) {
            // Walks from the top of the stack downwards, so the top operand lands in the lowest
            // local and the bottom operand in the highest.
            Type type = getDataFlowTable().getCommonStackType(pc, stackCount - c - 1);
            if(type == null) {
                type = Type.getObjectType("java/lang/Object");
            }
            else if(type == Type.VOID_TYPE) {
                // this is the top of a long/double
                int x = stackCount - (c + 1) - 1;
                // A two-slot value shows up as its type followed by a `VOID_TYPE` upper half. For
                // stack `[ref, long]`, `stackCount` is 3: c=0 finds `VOID`, x=1 is `LONG`, so c is
                // bumped and `LSTORE index` is emitted; then c=2 emits `ASTORE index+2`.
                if(x >= 0) {
                    type = getDataFlowTable().getCommonStackType(pc, x);
                }
                if(type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE) {
                    c++;
                }
                else {
                    type = Type.getObjectType("java/lang/Object");
                }
            }
            // `getOpcode` turns `ISTORE` into the matching `ASTORE`, `LSTORE`, `DSTORE` or
            // `FSTORE` for the type.
            getInjector().injectVarInsn(type.getOpcode(Opcodes.ISTORE), i);
            i += type.getSize();
        }

        // The slot sizes written must add up to the stack slot count; otherwise the loads below
        // would read the wrong locals.
        if(i != index + stackCount) {
            BuiltInSelfTest.RECOMPILER.fail(
                    "save of all operands failed, var index is " + i + " when should be " + (index + stackCount));
        }
        return index;
    }

    private void injectLoadAllOperands(final int index) {
        injectLoadOperandsImpl(index, 0, null, true);
    }

    private void injectLoadOperandsTo(final int index, final int opcode, final String desc) {
        injectLoadOperandsImpl(index, opcode, desc, false);
    }

    private void injectLoadOperandsFrom(final int index, final int opcode, final String desc) {
        injectLoadOperandsImpl(index, opcode, desc, true);
    }

    private void injectLoadOperandsImpl(final int index, final int opcode, final String desc, final boolean all) {
        final int pc = getCurrentInstruction();

        final int stackCount = getDataFlowTable().getStackCount(pc);
        // With no descriptor, `arg0` stays 0, so every operand counts as a call argument and an
        // all-load restores the whole stack.
        int arg0 = 0;
        if(desc != null) {
            // The size includes one slot for the receiver. Subtracting it from `stackCount` gives
            // the stack position where the receiver and arguments begin; for `resolveClass` on
            // stack `[x, ois, osc]` that is 3-2=1.
            arg0 = Type.getArgumentsAndReturnSizes(desc) >> 2;
            if(opcode == Opcodes.INVOKESTATIC) {
                arg0--;
            }
            arg0 = stackCount - arg0;
        }
        // Loads run bottom-up while `i` counts down from the top local, which mirrors the save
        // order.
        int i = index + stackCount;
        for(int c = 0; c < stackCount; ) {
            Type type = getDataFlowTable().getCommonStackType(pc, c);
            if(type == null || type == Type.VOID_TYPE) // ensure any uninitialised vars are set to a valid object type
                type = Type.getObjectType("java/lang/Object");
            i -= type.getSize();

            // "to" loads the operands below the call arguments, "from" loads the call arguments
            if((!all && c < arg0) || (all && c >= arg0)) {
                // Two-slot types advance `c` by 2 below, so their `VOID` upper half is never
                // loaded on its own.
                getInjector().injectVarInsn(type.getOpcode(Opcodes.ILOAD), i);
            }
            c += type.getSize();
        }
        if(i != index) {
            BuiltInSelfTest.RECOMPILER.fail(
                    "load of all operands failed, var index is " + i + " when should be " + index);
        }
    }

    private boolean injectPostHook(final int opcode, final String owner, final String name, final String desc) {
        final int args = Type.getArgumentsAndReturnSizes(desc) >> 2;
        // the argument size from Type.getArgumentsAndReturnSizes(desc)
        // includes a slot for the implicit `this` argument, which a
        // static method does not have and must be excluded from the count here
        int tempStackSize = opcode == Opcodes.INVOKESTATIC ? args - 1 : args;

        // Room for the receiver and arguments, which are pushed a second time for the trampoline,
        // plus 3 slots for the null or caught `Throwable` and the return value.
        getInjector().allocTempStack(3 + tempStackSize);

        // The JVM clears the operand stack on entry to a handler, so every operand is parked in
        // locals to let the handler rebuild the caller's stack.
        final int index = injectSaveAllOperands();
        // Captured once the operands are in locals; its stack is later replaced to describe the
        // handler's entry state.
        final MethodInjector.Frame frame = getInjector().saveFrame(null);
        final Label l0 = new Label();
        final Label l1 = new Label();
        final Label l2 = new Label();
        final Label l3 = new Label();
        // A null type catches every `Throwable` thrown by the original call inside the `l0`–`l1`
        // range.
        getInjector().injectTryCatchBlock(l0, l1, l2, null);
        getInjector().visitLabel(l0);

        // invoke the original method with the saved operands
        injectLoadAllOperands(index);
        getInjector().visitMethodInsn(opcode, owner, name, desc, opcode == Opcodes.INVOKEINTERFACE);
        // On the normal path the trampoline's `Throwable` parameter is null.
        getInjector().visitInsn(Opcodes.ACONST_NULL);

        if(desc.endsWith(")J") || desc.endsWith(")D")) {
            getInjector().visitInsn(Opcodes.DUP2_X1);
            getInjector().visitInsn(Opcodes.POP2);
        }
        else if(!desc.endsWith(")V")) {
            // For the reference results of the hooked methods, `SWAP` puts the null beneath the
            // result, matching the trampoline's parameter order.
            getInjector().visitInsn(Opcodes.SWAP);
        }

        // trampoline arguments: j.l.Throwable, the original return value (if any),
        // then the original receiver (if any) and arguments
        final StringBuilder sb = new StringBuilder("(Ljava/lang/Throwable;");

        // For `readObject()Ljava/lang/Object;` this builds
        // `(Ljava/lang/Throwable;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;`: the
        // exception, the result, the receiver (as `Object`), no arguments, and the original return
        // type.
        if(!desc.endsWith(")V")) {
            sb.append(desc.substring(desc.lastIndexOf(')') + 1, desc.length()));
        }

        if(opcode != Opcodes.INVOKESTATIC) {
            sb.append("Ljava/lang/Object;");
        }

        sb.append(desc.substring(1, desc.lastIndexOf(')'))); // original arguments
        sb.append(desc.substring(desc.lastIndexOf(')'), desc.length())); // trampoline return type

        // reload stack operands
        injectLoadOperandsFrom(index, opcode, desc);
        // The trampoline gets the original receiver and arguments again, and its result replaces
        // the original return value.
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name, sb.toString(), false);
        // store frame in order to update it later
        final MethodInjector.Frame frame0 = getInjector().saveFrame(null);
        // Skips the handler; both paths meet at `l3` with the caller's lower operands plus one
        // result.
        getInjector().visitJumpInsn(Opcodes.GOTO, l3);

        // At the handler the only stack entry is the caught exception.
        frame.stackCount = 1;
        frame.stack = new Object[frame.stackCount];
        frame.stack[0] = "java/lang/Throwable";
        // EXCEPTION
        // restore stack operands
        getInjector().visitLabel(l1);
        getInjector().visitSavedFrame(frame, l2);
        // Storing the exception
        final int stackCount = getDataFlowTable().getStackCount(getCurrentInstruction());
        // Uses the spare local reserved by `injectSaveAllOperands`.
        getInjector().injectVarInsn(Opcodes.ASTORE, index + stackCount);

        // load all operands as if making original invocation
        injectLoadOperandsTo(index, opcode, desc);

        // plus exception object
        getInjector().injectVarInsn(Opcodes.ALOAD, index + stackCount);

        // plus a default return value
        if(!desc.endsWith(")V")) {
            if(desc.endsWith(")Z") || desc.endsWith(")B") || desc.endsWith(")C") || desc.endsWith(")S") || desc.endsWith(
                    ")I")) {
                getInjector().visitInsn(Opcodes.ICONST_0);
            }
            else if(desc.endsWith(")F")) {
                getInjector().visitInsn(Opcodes.FCONST_0);
            }
            else if(desc.endsWith(")J")) {
                getInjector().visitInsn(Opcodes.LCONST_0);
                getInjector().visitInsn(Opcodes.DUP2_X1);
            }
            else if(desc.endsWith(")D")) {
                getInjector().visitInsn(Opcodes.DCONST_0);
                getInjector().visitInsn(Opcodes.DUP2_X1);
            }
            else {
                // Reference results default to null, since the original call produced no value.
                getInjector().visitInsn(Opcodes.ACONST_NULL);
            }
        }

        // Same trampoline call as the normal path, so the trampoline decides whether to rethrow or
        // return a value.
        injectLoadOperandsFrom(index, opcode, desc);
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name, sb.toString(), false);

        // TERMINATION
        // real invocation can continue from label l3 below

        getInjector().visitSavedFrame(frame0, l3);

        // True tells the caller that the original invocation has already been emitted inside the
        // try block.
        return true;
    }

    private void injectPreHook(final int opcode, final String name, final String desc) {
        // The slot count includes the receiver. For example `readObject()` gives 1, so one `DUP`;
        // `resolveClass(ObjectStreamClass)` gives 2, so one `DUP2`.
        final int stackSize = Type.getArgumentsAndReturnSizes(desc) >> 2;
        int tempStackSize = opcode == Opcodes.INVOKESTATIC ? stackSize - 1 : stackSize;

        getInjector().allocTempStack(tempStackSize);
        // The copies feed the trampoline, which leaves the originals in place for the real call.
        if(tempStackSize == 1) {
            getInjector().visitInsn(Opcodes.DUP);
        }
        else if(tempStackSize == 2) {
            getInjector().visitInsn(Opcodes.DUP2);
        }
        else if(tempStackSize > 2) {
            BuiltInSelfTest.RECOMPILER.fail("not done yet, desc=" + desc);
        }

        // invoke the trampoline method of the same name
        // (use own parameters)
        getInjector().visitMethodInsn(Opcodes.INVOKESTATIC, DeserialTrampoline.SLASH_NAME, name,
                "(Ljava/lang/Object;" +
                        desc.substring(1, desc.lastIndexOf(')')) + // original arguments
                        ")Ljava/lang/Object;", false);

        // Discards the trampoline's `Object` result so the stack is `[receiver, args]` again.
        getInjector().visitInsn(Opcodes.POP);

        getInjector().saveFrame(); // update the local variable types of injected stack frame
    }
}
