/*
 * Picks the classes that need deserial rewriting and hands each one a `DeserialConsumer` that
 * shares a single `CutOffSwitch`. A class qualifies when a method-ref entry in its constant pool
 * names a hooked call; classes under `valvirel/` are excluded.
 */
package valvirel.core.deserial;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

/**
 * {@link MethodConsumerFactory} implementation for the {@link DeserialConsumer}
 */
public final class DeserialConsumerFactory extends MethodConsumerFactory {

    private final CutOffSwitch cutOffSwitch;

    public DeserialConsumerFactory(final CutOffSwitch cutOffSwitch) {
        this.cutOffSwitch = cutOffSwitch;
    }

    @Override
    public MethodConsumer getMethodConsumerFor(final RecompilerClassVisitor crv) {
        // Null means no consumer, so the class is not rewritten for deserial hooks.
        if(!shouldProcess(crv.getClassFileInfo())) {
            return null;
        }
        return new DeserialConsumer(crv, cutOffSwitch);
    }

    @Override
    public boolean shouldProcess(final ClassFileInfo cfi) {
        // ignore valvirel-specific classes
        if(cfi.getName().startsWith("valvirel/")) {
            // Keeps the agent's own classes, including the trampolines the hooks call, from being
            // rewritten.
            return false;
        }

        final int cpc = cfi.getConstantPoolCount();
        // Constant pool indexes start at 1, and entries that are not method refs give a null class
        // and are skipped.
        for(int c = 1; c < cpc; c++) {
            final String klass = cfi.getMethodrefClass(c);
            if(klass == null) {
                continue;
            }
            final String name = cfi.getMethodrefName(c);
            final String desc = cfi.getMethodrefDescriptor(c);
            if(name != null && desc != null) {
                // The first match is enough, since the consumer then inspects each call
                // instruction itself.
                if(DeserialConsumer.isTargetMethod(klass, name, desc)) {
                    return true;
                }
            }
        }
        return false;
    }
}
