/*
 * Filters patches against a key that the subclass supplies. withAnyOf or withNoneOf installs the
 * rule, and matches returns false until one of them has been called.
 */
package valvirel.core.armr.patch;

abstract class PatchMatcher<KEY> {
    private MatcherRule<KEY> type;

    final PatchMatcher<KEY> withAnyOf(MatcherRule<KEY> ... matchers) {
        type = new MatcherRule<KEY>() {
            @Override
            public boolean match(Patch p, KEY filter) {
                // A null matcher array matches nothing, so withNoneOf then accepts every patch.
                if (matchers == null) {
                    return false;
                }

                for (MatcherRule<KEY> next : matchers) {
                    if (next.match(p, filter)) {
                        return true;
                    }
                }

                return false;
            }
        };

        return this;
    }

    final PatchMatcher<KEY> withNoneOf(MatcherRule<KEY>... matchers) {
        type = new MatcherRule<KEY>() {
            // Built by calling withAnyOf, which briefly stores the any-of rule in type. The outer
            // assignment then replaces it with this negation.
            private MatcherRule<KEY> withAnyOf = PatchMatcher.this.withAnyOf(matchers).type;

            @Override
            public boolean match(Patch p, KEY filter) {
                return !withAnyOf.match(p, filter);
            }
        };
        return this;
    }

    boolean matches(Patch p) {
        if (type == null) {
            return false;
        }

        return type.match(p, getKey());
    }

    protected abstract KEY getKey();
}
