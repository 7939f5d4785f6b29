/*
 * Log categories; fromNames turns a list of names into a category set.
 */
package valvirel.core.logging;

import java.util.EnumSet;
import java.util.Set;

public enum LogCategory {
    ARMR,
    CLASS_LOADER_SUPPORT,
    CSRF_STP,
    DESERIAL,
    HTTP,
    IO,
    LOGGING,
    RECOMPILER,
    RULES_UPDATER_SERVICE,
    SERVLET,
    SQLI,
    TAINTING,
    XSS,
    EXCEPTION_TRACER,
    HOOK_TRACER;

    static final EnumSet<LogCategory> ALL_CATEGORIES = EnumSet.allOf(LogCategory.class);

    /**
     * Null or no names yield the shared set of all categories. Names must match exactly, including
     * case. Invalid names are dropped, so input where every name is invalid yields an empty set.
     */
    static Set<LogCategory> fromNames(final String... names) {
        if (names == null || names.length == 0) {
            return ALL_CATEGORIES;
        }

        final Set<LogCategory> set = EnumSet.noneOf(LogCategory.class);
        for (final String name : names) {
            try {
                set.add(LogCategory.valueOf(name));
            } catch (final IllegalArgumentException ignore) {
                // Silently drop invalid names
            }
        }

        return set;
    }
}
