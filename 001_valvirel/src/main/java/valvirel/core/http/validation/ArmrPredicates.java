/*
 * Turns a validation rule's built-in matchers and optional regex into a list of string predicates.
 * getPredicates builds the built-in list through createBuiltInPredicates and then appends the
 * regex predicate, so the regex always comes last. Pattern matchers are resolved through one
 * static map. HTTP method matchers are collected by name and folded into a single oneOf predicate,
 * which is appended after the pattern predicates. Unmapped or unsupported matchers are reported
 * through the HTTP_INPUT self-test's failIfEnabled.
 */
package valvirel.core.http.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.matchers.ArmrHttpMethodMatcher;
import renlera.api.http.matchers.ArmrPatternMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.http.validation.predicate.Predicate;
import valvirel.core.http.validation.predicate.Predicates;
import valvirel.core.logging.BuiltInSelfTest;

final class ArmrPredicates {

    /**
     * Filled once in the static initializer and only read afterwards; any matcher not put here
     * yields null from get.
     */
    private static final Map<ArmrPatternMatcher, Predicate<String>> ARMR_PREDICATES;
    static {
        ARMR_PREDICATES = new HashMap<>();
        ARMR_PREDICATES.put(ArmrPatternMatcher.ALPHANUMERIC, Predicates.IS_ALPHANUMERIC);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER, Predicates.IS_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER_POSITIVE, Predicates.IS_POSITIVE_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.INTEGER_UNSIGNED, Predicates.IS_UNSIGNED_INTEGER);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED, Predicates.IS_UNQUOTED_HTML_ATTRIBUTE);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_TEXT, Predicates.IS_NOT_HTML);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_NO_SINGLE_QUOTES, Predicates.ANY_HTML_BUT_SINGLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES, Predicates.ANY_HTML_BUT_DOUBLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.SQL_NO_SINGLE_QUOTES, Predicates.SQL_NO_SINGLE_QUOTES);
        ARMR_PREDICATES.put(ArmrPatternMatcher.SQL_NO_DOUBLE_QUOTES, Predicates.SQL_NO_DOUBLE_QUOTES);
    }

    /**
     * Returns the mapped predicate, or null when the matcher has no entry, after reporting that
     * gap through the HTTP_INPUT self-test.
     */
    static Predicate<String> getPredicate(ArmrPatternMatcher matcher) {
        Predicate<String> predicate = ARMR_PREDICATES.get(matcher);
        if (predicate == null) {
            BuiltInSelfTest.HTTP_INPUT.failIfEnabled("ArmrPatternMatcher \"" + matcher + "\" not implemented yet");
        }
        return predicate;
    }

    static List<Predicate<String>> getPredicates(ArmrHttpInputValidation validation) {
        List<Predicate<String>> predicates = createBuiltInPredicates(validation.getBuiltInMatchers());
        // hasRegexPattern returns an ArmrBoolean, so it is compared with ArmrBoolean.TRUE rather
        // than used as a Java boolean.
        if (validation.hasRegexPattern() == ArmrBoolean.TRUE) {
            predicates.add(Predicates.regex(validation.getRegexPattern().toString()));
        }
        return predicates;
    }

    /**
     * Method matchers do not get one predicate each; their names are gathered instead, so matchers
     * named GET and POST become a single oneOf("GET", "POST") predicate, added after every pattern
     * predicate.
     */
    static List<Predicate<String>> createBuiltInPredicates(ArmrList builtInMatchers) {
        List<Predicate<String>> predicates = new ArrayList<>();
        List<String> methodMatchers = new ArrayList<>();
        ArmrObjectIterator iterator = builtInMatchers.getObjectIterator();
        while (iterator.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject next = iterator.next();
            if (next instanceof ArmrHttpMethodMatcher) {
                methodMatchers.add(((ArmrHttpMethodMatcher) next).getName().toString());
            } else if (next instanceof ArmrPatternMatcher) {
                predicates.add(getPredicate((ArmrPatternMatcher) next));
            } else {
                // Any other matcher type adds no predicate; it is only reported through the
                // self-test.
                BuiltInSelfTest.HTTP_INPUT.failIfEnabled("matcher \"" + next + "\" unsupported");
            }
        }
        // Without method matchers no oneOf predicate is added, and an empty matcher list yields an
        // empty predicate list.
        if (!methodMatchers.isEmpty()) {
            predicates.add(Predicates.oneOf(methodMatchers.toArray(new String[0])));
        }
        return predicates;
    }
}
