/*
 * Adds CSRF tokens to HTML as tags are lexed. An href on an a tag, or a src on an iframe or frame,
 * is handed to the injector for injection when it accepts the URL for GET. A form's method and
 * action values are collected so that a hidden input can be injected when the form tag ends. An
 * attribute name sets activeHtmlAttribute, and the next value consumed acts on it and clears it.
 * Every method returns PASS.
 */
package valvirel.core.lexer.html.consumer;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.Result;
import valvirel.core.lexer.html.model.FormTagAttributeStore;
import valvirel.core.lexer.html.model.HtmlAttributeToken;
import valvirel.core.lexer.html.model.HtmlTagToken;
import valvirel.core.servlet.CSRFHttpMethod;
import valvirel.core.servlet.CSRFInjector;

/**
 * Responsible for identifying *href*, *src* and form attributes with potential CSRF vulnerability and injects CSRF token to that location.
 */
public class CsrfConsumer extends HtmlTagConsumer
{
    private final CSRFInjector csrfInjector;

    /**
     * Holds the method and action of the form tag being lexed. It is emptied at every tag end and
     * on reset.
     */
    protected FormTagAttributeStore formTagStore = new FormTagAttributeStore();
    protected HtmlAttributeToken activeHtmlAttribute;

    public CsrfConsumer(CSRFInjector csrfInjector)
    {
        this.csrfInjector = csrfInjector;
    }

    @Override
    public Result consumeAttributeName(final DataWrapper oWrapper, final int start, final int end,
                                       HtmlTagToken activeHtmlTag)
    {
        // With no active tag, attribute names are ignored.
        if (activeHtmlTag != null)
        {
            switch (activeHtmlTag)
            {
                case A:
                    if (isAttribute(oWrapper, start, end, HtmlAttributeToken.HREF))
                    {
                        activeHtmlAttribute = HtmlAttributeToken.HREF;
                    }
                    break;
                case IFRAME:
                case FRAME:
                    if (isAttribute(oWrapper, start, end, HtmlAttributeToken.SRC))
                    {
                        activeHtmlAttribute = HtmlAttributeToken.SRC;
                    }
                    break;
                case FORM:
                    if (isAttribute(oWrapper, start, end, HtmlAttributeToken.ACTION))
                    {
                        formTagStore.setActionTagAttributeFound(true);
                        activeHtmlAttribute = HtmlAttributeToken.ACTION;
                    }

                    // A name can match at most one of ACTION and METHOD, because isAttribute needs
                    // the whole name to equal the keyword.
                    if (isAttribute(oWrapper, start, end, HtmlAttributeToken.METHOD))
                    {
                        formTagStore.setMethodTagAttributeFound(true);
                        activeHtmlAttribute = HtmlAttributeToken.METHOD;
                    }
                    break;
                default:
                    activeHtmlAttribute = null;
                    break;
            }
        }

        return Result.PASS;
    }

    @Override
    public Result consumeUnquotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        return consumeAttributeValue(oWrapper, start, end);
    }

    @Override
    public Result consumeQuotedAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        // Quoted ranges include both quotes, so they are trimmed: '"/a"' spanning [10, 14) becomes
        // [11, 13).
        return consumeAttributeValue(oWrapper, start + 1, end - 1);
    }

    /**
     * Acts on the attribute named last, with end exclusive. Clearing it afterwards makes a later
     * value with no matching name do nothing.
     */
    private Result consumeAttributeValue(final DataWrapper oWrapper, final int start, final int end)
    {
        if (activeHtmlAttribute != null)
        {
            switch (activeHtmlAttribute)
            {
                case SRC:
                case HREF:
                    final String link = oWrapper.toString(start, end);

                    if (csrfInjector.isInjectableAttributeURL(CSRFHttpMethod.GET, link))
                    {
                        csrfInjector.injectCSRFTokenForGet(oWrapper, start, end);
                    }

                    break;
                case METHOD:
                    formTagStore.setMethodTagAttributeValue(oWrapper.toString(start, end));
                    break;
                case ACTION:
                    formTagStore.setActionTagAttributeValue(oWrapper.toString(start, end));
                    break;
                default:
                    break;
            }

            activeHtmlAttribute = null;
        }

        return Result.PASS;
    }

    @Override
    public Result consumeTagEnd(final DataWrapper oWrapper, final int start, final int end, HtmlTagToken activeHtmlTag)
    {
        // A hidden input is injected only for a form whose method and action values were both
        // recorded and accepted by the injector. The store is cleared afterwards whatever the tag.
        if (activeHtmlTag == HtmlTagToken.FORM && isFormInjectable(formTagStore))
        {
            final String method = formTagStore.getMethodAttribute().getAttributeValue();
            csrfInjector.injectCSRFTokenAsHiddenInput(oWrapper, method);
        }

        formTagStore.reset();
        return Result.PASS;
    }

    @Override
    public void reset()
    {
        formTagStore.reset();
    }

    /** The attribute name between start and end is the token's keyword as a whole, not just its beginning. */
    private static boolean isAttribute(final DataWrapper oWrapper, final int start, final int end, final HtmlAttributeToken token)
    {
        return end - start == token.keyword.length() && oWrapper.matchIgnoreCase(start, token.keyword) > 0;
    }

    private boolean isFormInjectable(FormTagAttributeStore formTagAttributeStore)
    {
        // If either value was never recorded it is null, and the form is not injectable.
        final String httpMethod = formTagAttributeStore.getMethodAttribute().getAttributeValue();
        final String url = formTagAttributeStore.getActionAttribute().getAttributeValue();

        return httpMethod != null
                && url != null
                && csrfInjector.isInjectableFormUrl(CSRFHttpMethod.resolve(httpMethod), url);
    }
}
