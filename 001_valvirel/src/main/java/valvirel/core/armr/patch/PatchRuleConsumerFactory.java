/*
 * Decides for each class whether patches are applied while it is rewritten. It needs rule storage
 * from PatchBackend and a nonempty patch set for the class name. When the accessor reports
 * checksums, it narrows the patches through PatchChecksumController, then hands them to a
 * PatchRuleConsumer. A null return means no consumer for that class.
 */
package valvirel.core.armr.patch;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.ClassReaderVerifier;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

/**
 * Creates a method consumer that applies patches when appropriate.
 *
 */
public final class PatchRuleConsumerFactory extends MethodConsumerFactory {
    private final boolean isDebug;

    public PatchRuleConsumerFactory(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor cv) {
        if (!shouldProcess(cv.getClassFileInfo())) {
            return null;
        }

        PatchRuleStorage ruleStorage = PatchBackend.getRuleStorage();
        if (ruleStorage == null) {
            return null;
        }

        ClassPatchAccessor pceForPatchesForCurrentModule = ruleStorage.getPatchesForClass(cv.getClassName());
        if (pceForPatchesForCurrentModule.isEmpty()) {
            return null;
        }

        if (pceForPatchesForCurrentModule.hasChecksum()) {
            // Casts the reader to ClassReaderVerifier and passes its b field along with the class
            // name. The narrowed accessor replaces the original one.
            pceForPatchesForCurrentModule = PatchChecksumController.getPatchesToApply(cv.getClassName(), ((ClassReaderVerifier) cv.getClassReader()).b, pceForPatchesForCurrentModule);
        }

        return new PatchRuleConsumer(isDebug, cv, pceForPatchesForCurrentModule);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {
        // getMethodConsumerFor calls this first, so the storage and the class lookup are fetched
        // twice.
        PatchRuleStorage ruleStorage = PatchBackend.getRuleStorage();
        if (ruleStorage == null) {
            return false;
        }

        return !ruleStorage.getPatchesForClass(classFileInfo.getName()).isEmpty();
    }
}
