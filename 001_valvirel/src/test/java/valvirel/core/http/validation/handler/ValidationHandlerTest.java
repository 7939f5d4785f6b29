package valvirel.core.http.validation.handler;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.http.validation.logging.LogHandler;
import valvirel.core.http.validation.predicate.Predicate;
import valvirel.core.http.validation.predicate.Predicates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The input validators' rules: the built-in predicates, and how a handler decides between the detect, allow and
 * protect actions of its own and of the common rules.
 */
class ValidationHandlerTest {

    private final List<String> logged = new ArrayList<>();

    @Test
    void allowDecidesBeforeProtectAndDetectOnlyLogs() {
        // each action logs the predicate that decided it; detect logs every mismatch and decides nothing
        final ValidationHandlerBuilder builder = new ValidationHandlerBuilder();
        builder.addAction(ValidationAction.DETECT, actions(Predicates.IS_ALPHANUMERIC));
        builder.addAction(ValidationAction.ALLOW, actions(Predicates.IS_INTEGER));
        builder.addAction(ValidationAction.PROTECT, actions(Predicates.regex("[a-z]+")));
        final ValidationHandler handler = builder.createHandler();

        assertTrue(handler.checkAccess("-42"));
        assertEquals(List.of("alphanumeric -42", "integer -42"), logged);
        assertTrue(handler.checkAccess("abc"));
        assertFalse(handler.checkAccess("ABC"));
        assertEquals("Regex:[a-z]+ ABC", logged.get(logged.size() - 1));
    }

    @Test
    void commonRulesDecideWhenTheFieldsOwnDoNot() {
        final ValidationHandlerBuilder common = new ValidationHandlerBuilder();
        common.addAction(ValidationAction.PROTECT, actions(Predicates.IS_NOT_HTML));
        final ValidationHandlerBuilder field = new ValidationHandlerBuilder();
        field.addAction(ValidationAction.ALLOW, actions(Predicates.oneOf(new String[] {"<b>"})));
        final ValidationHandler handler = field.createHandler(common.createHandler());

        assertTrue(handler.checkAccess("<b>"));
        assertFalse(handler.checkAccess("<i>"));
        assertTrue(handler.checkAccess("text"));
    }

    @Test
    void builtInPredicates() {
        assertFalse(Predicates.IS_POSITIVE_INTEGER.accepts("-1"));
        assertTrue(Predicates.IS_UNSIGNED_INTEGER.accepts("007"));
        assertFalse(Predicates.IS_ALPHANUMERIC.accepts(""));
        assertTrue(Predicates.IS_UNQUOTED_HTML_ATTRIBUTE.accepts("main-menu"));
        assertFalse(Predicates.IS_UNQUOTED_HTML_ATTRIBUTE.accepts("a onclick=x"));
        assertFalse(Predicates.ANY_HTML_BUT_DOUBLE_QUOTES.accepts("say \"hi\""));
        assertFalse(Predicates.SQL_NO_SINGLE_QUOTES.accepts("' or 1=1"));
        assertTrue(Predicates.oneOf(new String[] {"GET"}).accepts(null));
        assertFalse(Predicates.regex("[0-9]+").accepts("12a"));
    }

    @SafeVarargs
    private final PredicatesAndLogging actions(final Predicate<String>... predicates) {
        return new PredicatesAndLogging(List.of(predicates), new LogHandler() {
            @Override
            public void logEvent(final String validationRule, final String value) {
                logged.add(validationRule + " " + value);
            }
        });
    }
}
