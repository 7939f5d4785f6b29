package valvirel.core.xss;

import valvirel.core.armr.http.HttpRuleService;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.http.HttpXssRuleWrapper;
import valvirel.core.armr.http.HttpXssStorage;
import valvirel.core.lexer.Result;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;
import valvirel.core.tainting.TaintInformationService;

/**
 * Implements the logic for the XSS ARMR rules.
 * Provides functionality to decide whether a lexer result is treated as an attack.
 * */
public final class XssBackend {
    /** The log category. */
    private static final LogCategory LOG_CATEGORY = LogCategory.XSS;

    /** Determines whether debug log messages are printed. */
    private final boolean isDebug;

    /** Used to get the XSS ARMR rules against which a data flow must be verified. */
    private final HttpRuleService httpRuleService;

    /** Used to get taint information about a data flow. */
    private final TaintInformationService taintInformationService;

    /** Constructor. */
    public XssBackend(final boolean isDebug,
                      final HttpRuleService httpRuleService,
                      final TaintInformationService taintInformationService) {
        this.isDebug = isDebug;
        this.httpRuleService = httpRuleService;
        this.taintInformationService = taintInformationService;
    }

    /** Returns the {@link HttpXssStorage} stored in the {@link HttpRuleStorage}, or null if there is no rule storage.*/
    private HttpXssStorage getHttpXssStorage() {
        // The rule service may have no storage yet. A null here is passed on as "no XSS storage"
        // rather than being dereferenced.
        final HttpRuleStorage httpRuleStorage = httpRuleService.getHttpRuleStorage();

        return httpRuleStorage == null ? null : httpRuleStorage.getHttpXssStorage();
    }

    /**
     * Returns the XSS ARMR rule for the URI, or null if no XSS storage is available.
     * */
    public HttpXssRuleWrapper getXssRuleForUriOrDefault(final String uri) {
        final HttpXssStorage httpXssStorage = getHttpXssStorage();

        // A null result reaches getExceptionForAttack through verify, which then reports the
        // mutation with Result.PASS instead of logging an event.
        return httpXssStorage == null ? null : httpXssStorage.getRuleWrapper(uri);
    }

    /** Returns true if the XSS storage contains a rule for the URI path, so HTML lexing should be enforced. */
    public boolean shouldEnforceHTMLLexing(final String uri) {
        final HttpXssStorage httpXssStorage = getHttpXssStorage();

        // Without an XSS storage there are no rules, so HTML lexing is never enforced.
        if (httpXssStorage == null) {
            return false;
        }

        final boolean enforceVerification = httpXssStorage.containsRuleForUriPath(uri);

        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "XSS verification enforced=" + enforceVerification + " for URI=" + uri);
        }

        return enforceVerification;
    }

    /**
     * Verifies the lexer result for the given URI.
     * If the result is a syntax mutation, the security event is logged via the XSS ARMR rule for the URI (if there is one)
     * and an {@link XssException} is thrown. Otherwise, the result is returned unchanged.
     *
     * @param uri The URI to which {@code result} is associated.
     * @param result The lexer result that holds the validated data and the verification result.
     * @param data The validated data; used only for debug logging.
     * @param validatedBeginOffset This parameter is not used here.
     * @param validatedEndOffset This parameter is not used here.
     * */
    public Result verify(final String uri,
                         final Result result,
                         final String data,
                         @SuppressWarnings("unused") final int validatedBeginOffset,
                         @SuppressWarnings("unused") final int validatedEndOffset) throws XssException {
        // A syntax mutation always ends in an XssException. The exception carries the Result the
        // caller should continue with, which is not necessarily the mutation result.
        if (result.isSyntaxMutation()) {
            final HttpXssRuleWrapper xssRule = getXssRuleForUriOrDefault(uri);
            throw getExceptionForAttack(xssRule,  result);
        } else {
            debugLogIsNotSyntaxMutation(data);

            return result;
        }
    }

    /**
     * Used in debug mode to add log messages indicating that an HTML document is not considered an XSS attack.
     * Additionally, it is reported whether the analyzed data is tainted.
     * */
    private void debugLogIsNotSyntaxMutation(final String data) {
        if (isDebug) {
            VMLog.debug(LOG_CATEGORY, "Verification did not identify HTML mutation for data=" + data);
            // The taint lookup runs only in debug mode, so its cost is paid only when debug
            // logging is on.
            VMLog.debug(LOG_CATEGORY, "data was " + (taintInformationService.isTainted(data) ? "" : "not ") + "tainted");
        }
    }

    /** Logs a security event and returns an {@link XssException}. */
    private static XssException getExceptionForAttack(final HttpXssRuleWrapper xssRule, final Result result) {
        // With no rule for the URI, nothing is logged and the exception carries Result.PASS, not
        // the mutation result.
        if (xssRule == null) {
            return new XssException(Result.PASS);
        } else {
            // Throwable is caught, Errors included, so a failure while logging never leaves verify
            // as anything but an XssException. After such a failure the exception carries
            // Result.PASS.
            try {
                xssRule.logEvent(result.getLexedData(), result.getTaintData());
            } catch (final Throwable throwable) {
                //Make sure that no exception breaks the application by chance.
                BuiltInSelfTest.TAINTDATA.failIfEnabled(throwable);
                return new XssException(Result.PASS);
            }
            return new XssException(getResultForAttack(xssRule, result));
        }
    }

    /** Returns a non-mutation copy of the result if the rule allows or only detects. Returns the given result otherwise. */
    private static Result getResultForAttack(final HttpXssRuleWrapper xssRule, final Result result) {
        // In allow or detect mode the exception carries a non-mutation copy with cloned data.
        // Otherwise it carries the original mutation result unchanged.
        return xssRule.isAllowedOrDetect() ? Result.makeNotMutationWithClonedData(result) : result;
    }
}
