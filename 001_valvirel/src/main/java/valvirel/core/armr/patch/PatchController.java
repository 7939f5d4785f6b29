package valvirel.core.armr.patch;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PatchController saves a record of which patches were already applied on the respective program locations,
 * which ones were suppressed, and logs any events accordingly. This is also the component with access to the
 * Occurrences counters to check whether a patch should be applied given its current occurrence count.
 *
 */
class PatchController {
    // active and suppressedPatches are only sets of patches registered at a single location
    private HashSet<Patch> active;
    private HashSet<Patch> suppressed;
    private final PatchOccurrencesController occurrencesController;

    PatchController(PatchOccurrencesController occurrencesController) {
        this.occurrencesController = occurrencesController;
    }

    /**
     * Records a patch only when shouldSuppress is true and another patch is already active at this
     * location. Before any patch has been applied, nothing is recorded.
     */
    void markSuppressedPatch(Patch patch, boolean shouldSuppress) {
        if (!shouldSuppress) {
            return;
        }

        if (active != null && !active.contains(patch)) {
            // some patch was already applied at this location, so suppress every patch registered and later ignore (don't supress) the next patches
            // the patches themselves will be responsible for notifying the 'suppressed by higher precedence patch' event

            if (suppressed == null) {
                suppressed = new HashSet<>();
            }
            this.suppressed.add(patch);
        }
    }

    /**
     * onApplied fires only the first time a patch becomes active, so repeated calls do not repeat
     * the link event. Removing the patch from suppressed means it is never left both active and
     * suppressed.
     */
    void markApplied(Patch patch) {
        if (active == null) {
            active = new HashSet<>();
        }

        if (!active.contains(patch)) {
            patch.onApplied();
        }

        active.add(patch);
        if (suppressed != null) {
            suppressed.remove(patch);
        }
    }

    void markPatchesOnSameLocation(List<Patch> appliedPatches) {
        // A single applied patch, or none, raises no warning. Every patch in a list of two or more
        // gets the warning.
        if (appliedPatches.size() > 1) {
            for (Patch applied : appliedPatches) {
                applied.onMultiplePatchesAtTheSameLocation();
            }
        }
    }

    void logNonLinkedPatches() {
        // handles suppressedPatches but also unmatched patches
        for (Patch patch : getSuppressedPatches()) {
            if (occurrencesController != null && occurrencesController.isPatchOutOfCounterBounds(patch)) {
                // if it was out of the permitted range, matching the occurrence, this event
                // will be thrown already in <code>logNonLinkedPatches</code>.
                continue;
            }

            patch.onSuppressedByOtherPatchAtTheSameLocation();
        }

        if (occurrencesController != null) {
            // An empty set stands in when nothing was applied, so every counted patch is checked
            // for the occurrence-skipped event.
            occurrencesController.logNonLinkedPatches(active == null ? Collections.emptySet() : active);
        }
    }

    boolean isPatchActive(Patch rule) {
        return active == null ? false : active.contains(rule);
    }

    public Set<Patch> getSuppressedPatches() {
        // These are read-only views of the live sets, so later markApplied calls still change what
        // a caller sees.
        return suppressed == null ? Collections.emptySet() : Collections.unmodifiableSet(suppressed);
    }

    public Set<Patch> getActivePatches() {
        return active == null ? Collections.emptySet() : Collections.unmodifiableSet(active);
    }
}
