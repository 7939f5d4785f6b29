package valvirel.core.patch.cg;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * This class implements a coarse-grained patch service.
 * <p>
 * It installs a {@link ClassPatchTransformer} and replaces its patches on request, redefining the affected loaded
 * classes.
 */
public final class CoarseGrainedPatchService implements RapidPatchConfigurationService {
    /**
     * Already loaded classes targeted by the initial patches are redefined during installation,
     * before this returns.
     */
    public static CoarseGrainedPatchService createAndInstall(Instrumentation instrumentation,
                                                             CombinedPatchSensor patchSensor,
                                                             Collection<PatchDescription> initialPatches) {
        final ClassBytesTransformer bytesTransfomer =
                ClassBytesTransformer.create(initialPatches, patchSensor);

        final ClassPatchTransformer patchTransformer =
                ClassPatchTransformer.createAndInstall(bytesTransfomer, instrumentation, patchSensor);

        return new CoarseGrainedPatchService(patchTransformer, patchSensor);
    }

    private final ClassPatchTransformer transformer;
    private final CombinedPatchSensor sensor;

    private CoarseGrainedPatchService(ClassPatchTransformer transformer, CombinedPatchSensor sensor) {
        this.transformer = transformer;
        this.sensor = sensor;
    }

    /**
     * Replaces the current patches. Concurrent requests wait until an ongoing replacement has finished.
     */
    @Override
    public void setNewPatches(Collection<PatchDescription> patches) {
        // The new patch set is built outside the lock, so only the swap and redefinition block
        // class loading.
        final ClassBytesTransformer bytesTransfomer = ClassBytesTransformer.create(patches, sensor);
        transformer.setNewTransformer(bytesTransfomer);
    }
}
