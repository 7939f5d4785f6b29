package valvirel.core.armr.patch;

/**
 * A condition on a patch rule, given the key a {@link PatchMatcher} matches it against (the class checksum, the
 * occurrences).
 *
 * @param <KEY> the type of the key
 */
interface MatcherRule<KEY> {

    boolean match(Patch patch, KEY key);
}
