/*
 * A matcher keyed by an occurrence array. HAS_OCCURRENCES ignores the key and accepts patches with
 * at least one listed occurrence; PatchOccurrencesController uses it with a null key.
 */
package valvirel.core.armr.patch;

class PatchOccurrencesMatcher extends PatchMatcher<int[]> {
    static final MatcherRule<int[]> HAS_OCCURRENCES = new MatcherRule<int[]>() {
        @Override
        public boolean match(Patch testPatch, int[] filter) {
            return testPatch.getOccurrences().length != 0;
        }
    };
    private final int[] occurrences;

    @Override
    protected int[] getKey() {
        return occurrences;
    }

    PatchOccurrencesMatcher(int[] occurrences) {
        this.occurrences = occurrences;
    }
}
