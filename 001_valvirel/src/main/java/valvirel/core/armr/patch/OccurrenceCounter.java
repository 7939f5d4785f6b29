package valvirel.core.armr.patch;

/**
 * Counts how often each patch's location has been reached in the code being patched, and tells whether the current
 * one is an occurrence the patch asks for.
 */
interface OccurrenceCounter {

    /** For classes none of whose patches name occurrences: every location is a match. */
    OccurrenceCounter NO_COUNTER = new OccurrenceCounter() {
        @Override
        public void seenPatch(Patch triggeredPatch) {
        }

        @Override
        public boolean matchesOccurrence(Patch patchRule) {
            return true;
        }
    };

    /** Counts one more occurrence of the patch's location. */
    void seenPatch(Patch triggeredPatch);

    /** @return whether the patch applies at the occurrence counted last */
    boolean matchesOccurrence(Patch patchRule);
}
