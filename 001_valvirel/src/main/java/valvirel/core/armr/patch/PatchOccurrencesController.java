package valvirel.core.armr.patch;

import java.util.HashMap;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Manages which Occurrence Counters should apply for this patches, and counts the occurrences as the code
 * passes through. Logs any events related to Occurrence requirements, i.e. suppressing patch link because
 * it is not at the right occurrence point, etc.
 *
 */
class PatchOccurrencesController implements OccurrenceCounter {
    /**
     * Only patches that declare occurrences get a counter, and entries are found through Patch
     * equals and hashCode.
     */
    private final HashMap<Patch, Counter> occurrenceCounters = new HashMap<>();

    PatchOccurrencesController(ClassPatchAccessor pceForPatchesForCurrentModule) {
        // The key is null because HAS_OCCURRENCES never reads its filter.
        PatchMatcher<int[]> matcher = new PatchOccurrencesMatcher(null).withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);

        ClassPatchAccessor pceForPatchesWithOccurrencesForCurrentModule = pceForPatchesForCurrentModule.filter(matcher);

        for (Patch patch : pceForPatchesWithOccurrencesForCurrentModule.getAllPatches()) {
            occurrenceCounters.put(patch, new Counter());
        }
    }

    @Override
    public void seenPatch(Patch triggeredPatch) {
        if (triggeredPatch.getOccurrences().length == 0) {
            // no occurrences defined in the rule, don't keep track of it
            return;
        }

        Counter counter = occurrenceCounters.get(triggeredPatch);
        if (counter == null) {
            // should never happen
            BuiltInSelfTest.ARMR.failIfEnabled("Should not happen! How come patch " + triggeredPatch + " is not registered with the counters?");

            return;
        }

        // this particular patch has just been seen, increment the occurrence for it
        counter.increment();
    }

    @Override
    public boolean matchesOccurrence(Patch patchRule) {
        // The check compares the declared occurrences against the count recorded so far by
        // seenPatch. With occurrences {2}, the patch matches only while the count is 2.
        if (patchRule.getOccurrences().length == 0) {
            // no occurrences to match
            return true;
        }

        // current occurrence at the counter for the patch
        Counter counter = occurrenceCounters.get(patchRule);
        if (counter == null) {
            // should never happen
            BuiltInSelfTest.ARMR.failIfEnabled("Should not happen! How come patch " + patchRule + " is not registered with the counters?");

            // Returning true lets the patch still apply when self-tests are disabled.
            return true;
        }

        // should we process this rule?
        return patchRule.containsOccurrence(counter.getCount());
    }

    /**
     * The count starts at 0 and only ever increases.
     */
    private class Counter {
        private int count = 0;

        public void increment() {
            ++count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Reports only patches that never reached their smallest requested occurrence. For occurrences
     * {3, 5}, a final count of 2 fires the skipped event with 2, while a count of 4 fires nothing.
     */
    void logNonLinkedPatches(Set<Patch> activePatches) {
        for (Patch patch : occurrenceCounters.keySet()) {
            if (activePatches.contains(patch)) {
                // this patch was already linked at active, and therefore takes care of the event processing; ignore
                continue;
            }

            // this patch, in contrast, was not linked
            // so we check if its because the counter was greater than the requested occurrence
            // or because its occurrence counter has not been reached yet;
            // this is because then the code for the "skipped" event has to be thrown
            // (for all other not-linked cases it's not necessary, because each one either already
            //  throws the right event, or is posterior to the occurrence point)

            int counterValue = occurrenceCounters.get(patch).getCount();
            if (!patch.containsOccurrencesLessThanOrEqualTo(counterValue)) {
                // this patch is at the end at a greater point than the occurrence counter; thus
                // its state becomes 'skipped
                patch.onLinkSkippedDueToOccurences(counterValue);
            }
        }
    }

    /**
     * True when the smallest requested occurrence is above the current count, for example
     * occurrences {3} with a count of 1. A patch with no occurrences has no counter and takes the
     * self-test branch.
     */
    boolean isPatchOutOfCounterBounds(Patch patch) {
        Counter counter = occurrenceCounters.get(patch);
        if (counter == null) {
            BuiltInSelfTest.ARMR.failIfEnabled("Shouldn't be here - patch does not have a counter? Who is calling this?");

            // don't ignore in production if we fail the test the event will be fired below.
            return false;
        }

        return !patch.containsOccurrencesLessThanOrEqualTo(counter.getCount());
    }
}
