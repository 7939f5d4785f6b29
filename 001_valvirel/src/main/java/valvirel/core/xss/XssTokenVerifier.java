package valvirel.core.xss;

import java.util.EnumSet;

import valvirel.core.lexer.DataWrapper;
import valvirel.core.lexer.html.model.HtmlTagToken;

/** Determines whether a token is on a white- or blacklist. */
public class XssTokenVerifier {
    /**
     * Static whitelist of HTML tag names. Only these names are allowed.
     * Note that the tag name of dangerous elements must not be contained in this list, for example
     * APPLET, AUDIO, BGSOUND, BASE, BASEFONT, DETAILS, EMBED, FORM, IFRAME, IMG, INPUT, IMAGE,
     * LISTING, MARQUEE, META, OBJECT, OUTPUT, PARAM, SELECT, SCRIPT, SOURCE, VIDEO, XMP, BUTTON, etc.
     * */
    private static final EnumSet<HtmlTagToken> WHITELIST_OF_TAG_NAMES = EnumSet.of(
            HtmlTagToken.ADDRESS,
            HtmlTagToken.P,
            HtmlTagToken.HR,
            HtmlTagToken.PRE,
            HtmlTagToken.BLOCKQUOTE,
            HtmlTagToken.OL,
            HtmlTagToken.UL,
            HtmlTagToken.LI,
            HtmlTagToken.DL,
            HtmlTagToken.DT,
            HtmlTagToken.DD,
            HtmlTagToken.FIGURE,
            HtmlTagToken.FIGCAPTION,
            HtmlTagToken.DIV,
            HtmlTagToken.MAIN,
            HtmlTagToken.A,
            HtmlTagToken.EM,
            HtmlTagToken.STRONG,
            HtmlTagToken.SMALL,
            HtmlTagToken.S,
            HtmlTagToken.CITE,
            HtmlTagToken.Q,
            HtmlTagToken.DFN,
            HtmlTagToken.ABBR,
            HtmlTagToken.DATA,
            HtmlTagToken.TIME,
            HtmlTagToken.CODE,
            HtmlTagToken.VAR,
            HtmlTagToken.SAMP,
            HtmlTagToken.KBD,
            HtmlTagToken.SUB,
            HtmlTagToken.SUP,
            HtmlTagToken.I,
            HtmlTagToken.B,
            HtmlTagToken.U,
            HtmlTagToken.MARK,
            HtmlTagToken.RUBY,
            HtmlTagToken.RB,
            HtmlTagToken.RT,
            HtmlTagToken.RTC,
            HtmlTagToken.RP,
            HtmlTagToken.BDI,
            HtmlTagToken.BDO,
            HtmlTagToken.SPAN,
            HtmlTagToken.BR,
            HtmlTagToken.WBR,
            HtmlTagToken.TABLE,
            HtmlTagToken.CAPTION,
            HtmlTagToken.COLGROUP,
            HtmlTagToken.COL,
            HtmlTagToken.TBODY,
            HtmlTagToken.THEAD,
            HtmlTagToken.TFOOT,
            HtmlTagToken.TR,
            HtmlTagToken.TD,
            HtmlTagToken.TH,
            HtmlTagToken.H1,
            HtmlTagToken.H2,
            HtmlTagToken.H3,
            HtmlTagToken.H4,
            HtmlTagToken.H5,
            HtmlTagToken.H6
    );

    /**
     * Static and lexicographically pre-sorted array of all attribute names that the lexer considers dangerous.
     * */
    @SuppressWarnings("SpellCheckingInspection") final private static String[] ATTRIBUTE_BLACKLIST_NAMES = new String[] {
            "async",
            "autocomplete",
            "autoplay",
            "crossorigin",
            "href",
            "integrity",
            "src",
            "srcset",
            "target",
            "text",
            "type"
    };

    /** Common prefix of all JavaScript event handler names. */
    final private static String JS_EVENT_BLACKLIST_COMMON_PREFIX = "on";

    /** Static array of all JavaScript event handler names that the lexer considers dangerous. */
    @SuppressWarnings("SpellCheckingInspection") final private static String[] JS_EVENT_BLACKLIST_NAMES = new String[] {
            "onabort",
            "onafterprint",
            "onauxclick",
            "onbeforeinput",
            "onbeforematch",
            "onbeforeprint",
            "onbeforeunload",
            "onblur",
            "oncancel",
            "oncanplay",
            "oncanplaythrough",
            "onchange",
            "onclick",
            "onclose",
            "oncontextmenu",
            "oncontextrestored",
            "oncopy",
            "oncuechange",
            "oncut",
            "ondblclick",
            "ondrag",
            "ondragend",
            "ondragenter",
            "ondragexit",
            "ondragleave",
            "ondragover",
            "ondragstart",
            "ondrop",
            "ondurationchange",
            "onemptied",
            "onended",
            "onerror",
            "onfocus",
            "onformdata",
            "onhashchange",
            "oninput",
            "oninvalid",
            "onkeydown",
            "onkeypress",
            "onkeyup",
            "onlanguagechange",
            "onload",
            "onloadeddata",
            "onloadedmetadata",
            "onloadend",
            "onloadstart",
            "onmessage",
            "onmousedown",
            "onmouseenter",
            "onmouseleave",
            "onmousemove",
            "onmouseout",
            "onmouseover",
            "onmouseup",
            "onoffline",
            "ononline",
            "onpagehide",
            "onpageshow",
            "onpaste",
            "onpause",
            "onplay",
            "onplaying",
            "onpopstate",
            "onprogress",
            "onratechange",
            "onreadystatechange",
            "onrejectionhandled",
            "onreset",
            "onresize",
            "onscroll",
            "onscrolled",
            "onseeked",
            "onseeking",
            "onselect",
            "onshow",
            "onslotchange",
            "onstalled",
            "onstorage",
            "onsubmit",
            "onsuspend",
            "ontimeupdate",
            "ontoggle",
            "onunhandledrejection",
            "onunload",
            "onvolumechange",
            "onwaiting",
            "onwheel",
            "onmousewheel" // Non-standard
    };

    /** Size of the smallest JavaScript event blacklist name. */
    private static final int SHORTEST_JS_EVENT_BLACKLIST_NAME;

    /** Size of the largest JavaScript event blacklist name. */
    private static final int LONGEST_JS_EVENT_BLACKLIST_NAME;

    static {
        // Starting at the extremes lets the first name set both bounds. With an empty list the
        // bounds stay at MAX_VALUE and 0, so isUnsafeEventHandler always returns false.
        int shortestJsEventBlackListName = Integer.MAX_VALUE;
        int longestJsEventBlackListName  = 0;

        // validate blacklist names
        for (final String jsEventBlackListName : JS_EVENT_BLACKLIST_NAMES) {
            // isUnsafeEventHandler rejects any name without the prefix before scanning this list,
            // so a name lacking it could never match. Class initialisation therefore fails
            // outright.
            if (!jsEventBlackListName.startsWith(JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
                throw new IllegalArgumentException("Each attribute name has to have a common prefix");
            }

            // With the current list the bounds are 5, from "oncut", and 20, from
            // "onunhandledrejection". Names outside 5..20 characters are rejected without a scan.
            final int length = jsEventBlackListName.length();

            if (length < shortestJsEventBlackListName) {
                shortestJsEventBlackListName = length;
            }

            if (length > longestJsEventBlackListName) {
                longestJsEventBlackListName = length;
            }
        }

       SHORTEST_JS_EVENT_BLACKLIST_NAME = shortestJsEventBlackListName;
       LONGEST_JS_EVENT_BLACKLIST_NAME = longestJsEventBlackListName;
    }

    /** Returns true if the HTML tag name is on our whitelist. */
    public boolean isTagSafe(final HtmlTagToken htmlTagToken) {
        // EnumSet.contains returns false for null, so a missing token counts as unsafe. Every tag
        // not listed here is unsafe too, including constants added to HtmlTagToken later.
        return WHITELIST_OF_TAG_NAMES.contains(htmlTagToken);
    }

    /** Returns true if the attribute name between {@code offset} and {@code endOffset} is on our blacklist of attributes. */
    public boolean isUnsafeAttribute(final DataWrapper data, final int offset, final int endOffset) {
        // Only entries of exactly endOffset - offset characters are compared. For example "srcx"
        // (size 4) never matches "src", and the linear scan does not depend on the list order.
        return containsIgnoreCase(ATTRIBUTE_BLACKLIST_NAMES, endOffset - offset, data, offset);
    }

    /** Returns true if the attribute name between {@code offset} and {@code endOffset} is on our blacklist of JavaScript events. */
    public boolean isUnsafeEventHandler(final DataWrapper data, final int offset, final int endOffset) {
        // If endOffset is before offset, size is negative, falls below the shortest bound and
        // yields false.
        final int size = endOffset - offset;
        if (size < SHORTEST_JS_EVENT_BLACKLIST_NAME || size > LONGEST_JS_EVENT_BLACKLIST_NAME) {
            return false;
        }

        // This cheap check rejects most ordinary attribute names before the scan over the event
        // list.
        if (JS_EVENT_BLACKLIST_COMMON_PREFIX.length() != data.matchIgnoreCase(offset, JS_EVENT_BLACKLIST_COMMON_PREFIX)) {
            return false;
        }

        return containsIgnoreCase(JS_EVENT_BLACKLIST_NAMES, size, data, offset);
    }

    /** Returns true if the {@code data} starting at {@code offset} matches one of the strings in {@code list} ignoring case. */
    private boolean containsIgnoreCase(
            final String[] list, final int expectedSize, final DataWrapper data, final int offset) {
        for (final String item : list) {
            // The length filter together with the full-length match below means only the whole
            // name counts. A shared prefix is never enough.
            if (item.length() == expectedSize) {
                final int matchLength = data.matchIgnoreCase(offset, item);

                // The first hit returns, so duplicate entries in a list are harmless.
                if (matchLength == expectedSize) {
                    return true;
                }
            }
        }

        return false;
    }
}
