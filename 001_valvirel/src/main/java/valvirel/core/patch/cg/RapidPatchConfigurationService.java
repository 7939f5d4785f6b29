package valvirel.core.patch.cg;

import java.util.Collection;

import valvirel.core.patch.cg.patchfile.PatchDescription;

/**
 * Takes the class patches that are to be in force from now on.
 */
public interface RapidPatchConfigurationService {
    void setNewPatches(Collection<PatchDescription> patches);
}
