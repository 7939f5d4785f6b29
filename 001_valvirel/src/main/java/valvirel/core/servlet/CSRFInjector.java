/*
 * Rewrites HTML in a DataWrapper buffer so that same-host links and forms carry the CSRF token:
 * GET URLs get a query parameter and forms get a hidden input. The constructor fixes the token
 * name, the GET and POST token values and the parsed request URL. Callers check a URL with
 * isInjectableAttributeURL or isInjectableFormUrl, which resolve relative URLs against the request
 * URL and consult CsrfStpBackend rules. They then call injectCSRFTokenForGet or
 * injectCSRFTokenAsHiddenInput.
 */
package valvirel.core.servlet;

import java.net.MalformedURLException;
import java.net.URL;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.StringUtils;

/**
 * This class is responsible for CSRF token injection into
 * HTML code within the buffer.<br>
 */
public class CSRFInjector {
    /**
     * Built per instance because it embeds the token name taken from the backend at construction.
     */
    private final String INJECTED_HTML_CSRF_TOKEN_PRE;//initialized by concatenating at runtime
    private static final String INJECTED_HTML_CSRF_TOKEN_POST = "\" />";

    private final CsrfStpBackend csrfStpBackend;
    private final String csrfTokenName;
    private final String csrfTokenValueGet;
    private final String csrfTokenValuePost;
    private final URL requestURL;

    /**
     * @param requestUrl_ String
     */
    public CSRFInjector(CsrfStpBackend csrfStpBackend_, String csrfTokenValueGet_, String csrfTokenValuePost_, String requestUrl_) {
        csrfStpBackend = csrfStpBackend_;
        // The name is read once here, so a rule reload after construction does not change what
        // this injector writes.
        csrfTokenName = csrfStpBackend.getRequestCSRFTokenName();
        csrfTokenValueGet = csrfTokenValueGet_;
        csrfTokenValuePost = csrfTokenValuePost_;
        INJECTED_HTML_CSRF_TOKEN_PRE = "\n<input type=\"hidden\" name=\"" + csrfTokenName + "\" value=\"";

        // A null or malformed request URL leaves requestURL null, and then both injectability
        // checks return false.
        URL url = null;
        if (requestUrl_ != null) {
            try {
                url = new URL(requestUrl_);
            } catch (final MalformedURLException exc) {
                BuiltInSelfTest.SERVLET.failIfEnabled(exc);
            }
        }
        requestURL = url;
    }

    /**
     * @param buffer DataWrapper
     * @param urlBegin int
     * @param urlEnd int
     */
    public void injectCSRFTokenForGet(DataWrapper buffer, int urlBegin, int urlEnd) {
        String url = buffer.toString(urlBegin, urlEnd);
        String injectedUrl = injectCSRFTokenIntoUrl(url);
        // The offset is set to the URL start before replace, then moved past the injected text so
        // that later processing resumes after the rewritten URL.
        buffer.offset = urlBegin;
        int urlLen = urlEnd - urlBegin;
        buffer.replace(urlLen, injectedUrl);
        buffer.offset = urlBegin + injectedUrl.length();
    }

    /**
     * @param url_ String
     * @return String
     */
    String injectCSRFTokenIntoUrl(String url_) {
        String token = csrfTokenValueGet;
        if ((null == url_) || StringUtils.isNullOrEmpty(token)) {
            //none of those cases we can do anything besides return the original url
            return url_;
        }

        StringBuilder pair = getCSRFTokenParameterValuePair(token);
        // The insertion point is just after the first '?', else at the first '#', else at the end
        // of the URL.
        int injectionIdx = getUrlInjectIndex(url_);

        //make sure we add proper separator
        if ((0 != injectionIdx) && (url_.charAt(injectionIdx - 1) == '?')) {
            // A pair is recognised as already present only when it sits directly after the '?'; in
            // that case the URL is returned unchanged.
            if (url_.startsWith(pair.toString(), injectionIdx)) {
                return url_;
            }
            //inject appending parameter and so use '&'
            pair.append('&');
        } else {
            pair.insert(0, '?');
        }

        StringBuilder injectedUrl = new StringBuilder(url_);
        injectedUrl.insert(injectionIdx, pair);
        return injectedUrl.toString();
    }

    private int getUrlInjectIndex(String url_) {
        int idx = url_.indexOf('?');
        if (idx != -1) {
            return idx + 1;
        }

        idx = url_.indexOf('#');
        return (idx != -1) ? idx : url_.length();
    }

    /**
     * @param buffer_ DataWrapper
     * @param csrfMethodName_ String
     */
    public void injectCSRFTokenAsHiddenInput(DataWrapper buffer_, String csrfMethodName_) {
        // An unknown method name resolves to UNIDENTIFIED, which yields a null token and so no
        // insertion; an empty token inserts nothing either.
        CSRFHttpMethod method = CSRFHttpMethod.resolve(csrfMethodName_);
        String token = getCSRFTokenValue(method);
        if (token == null || token.length() == 0) {
            return;
        }
        String injectedField = getHTMLCodeForFormField(token);
        // The field is inserted at the buffer's current position, and the offset is advanced past
        // it.
        buffer_.insert(injectedField);
        buffer_.moveOffset(injectedField.length());
    }

    private String getCSRFTokenValue(CSRFHttpMethod method_) {
        String token;

        switch (method_) {
            case GET:
                token = csrfTokenValueGet;
                break;
            case POST:
                token = csrfTokenValuePost;
                break;
            default:
                //CSRFHttpMethod.UNIDENTIFIED
                token = null;
        }

        return token;
    }

    /**
     * @param httpMethod_ CSRFHttpMethod
     * @param url_ String
     * @return boolean
     */
    public boolean isInjectableAttributeURL(CSRFHttpMethod httpMethod_, String url_) {
        // A whitespace-only URL is rejected here, unlike in the form check.
        return (requestURL != null) && (url_ != null) && !isWhitespace(url_) && isInjectableUrl(httpMethod_, url_);
    }

    /**
     * @param httpMethod_ CSRFHttpMethod
     * @param url_ String
     * @return boolean
     */
    public boolean isInjectableFormUrl(CSRFHttpMethod httpMethod_, String url_) {
        // An empty or blank action is accepted; resolved against the request URL, it points back
        // to the request page itself.
        return (requestURL != null) && (url_ != null) && isInjectableUrl(httpMethod_, url_); //No trim check
    }

    private boolean isInjectableUrl(CSRFHttpMethod httpMethod_, String url_) {
        URL url = getAbsoluteURL(url_);
        if (url == null) {
            return false;
        }

        // All four conditions must hold: http or https in any case, a host exactly equal to the
        // request host, a path not excluded by the STP rule, and a rule that enforces protection
        // for this method.
        return csrfStpBackend.isSchemeSupported(url.getProtocol())
                && url.getHost().equals(requestURL.getHost())
                && !csrfStpBackend.isURIWhitelisted(url.getPath())
                && csrfStpBackend.isRuleEnforcingProtectionForMethod(httpMethod_.name());
    }

    private URL getAbsoluteURL(String url_) {
        try {
            return new URL(requestURL, url_);
        } catch (final MalformedURLException e) {
            return null;
        }
    }

    private boolean isWhitespace(String str_) {
        return str_.trim().length() == 0;
    }

    StringBuilder getCSRFTokenParameterValuePair(String token_) {
        // The capacity is exact: name, '=', token.
        StringBuilder pair = new StringBuilder(csrfTokenName.length() + 1 + token_.length());
        pair.append(csrfTokenName).append('=').append(token_);

        return pair;
    }

    /**
     * @param token_ String
     * @return String
     */
    String getHTMLCodeForFormField(String token_) {
        StringBuilder builder = new StringBuilder(150);
        builder.append(INJECTED_HTML_CSRF_TOKEN_PRE).append(token_)
               .append(INJECTED_HTML_CSRF_TOKEN_POST);

        return builder.toString();
    }
}
