/*
 * Marks request cookies as tainted HTTP cookie data when the tainting service has that source
 * enabled. taintCookies replaces each non-null element of the given array in place with a new
 * cookie built by the accessor. The new cookie's name, value and any domain, path and comment are
 * tainted strings, and null entries stay null.
 */
package valvirel.core.servlet;

import valvirel.core.accessors.CookieAccessor;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintingService;
import valvirel.core.utils.ArraysUtils;

final class CookieTainter {
    private static final TaintSource TAINT_SOURCE = TaintSource.HTTP_COOKIE;

    private final TaintingService taintingService;
    private final TaintDataFactory taintDataFactory;
    private final CookieAccessor access;

    CookieTainter(TaintingService taintingService_, CookieAccessor access_, TaintDataFactory taintDataFactory_) {
        taintingService = taintingService_;
        access = access_;
        taintDataFactory = taintDataFactory_;
    }

    void taintCookies(Object[] cookies_) {
        // Nothing changes when ArraysUtils.containsElements rejects the array or cookie tainting
        // is off.
        if (!ArraysUtils.containsElements(cookies_) || !taintingService.isTaintSourceEnabled(TAINT_SOURCE)) {
            // No cookies or cookie taint not enabled.
            return;
        }

        TaintData taintData = null;
        for (int i = 0; i < cookies_.length; ++i) {
            Object cookie = cookies_[i];
            if (cookie != null) {
                // One TaintData is created at the first non-null cookie and shared by all cookies
                // in this call, so an array holding only nulls creates none.
                if (taintData == null) {
                    taintData = taintDataFactory.create(TAINT_SOURCE);
                }
                cookies_[i] = taintCookie(cookie, taintData);
            }
        }
    }

    @SuppressWarnings("javadoc")
	Object taintCookie(Object cookie_, TaintData taintData_) {
        Object taintedCookie = access.newCookie(cookie_,
                newTaintedString(access.getName(cookie_), taintData_),
                newTaintedString(access.getValue(cookie_), taintData_));

        // A null domain, path or comment is not passed to its setter; only present attributes are
        // tainted and set on the new cookie.
        String domain = access.getDomain(cookie_);
        if (domain != null) {
            access.setDomain(taintedCookie, newTaintedString(domain, taintData_));
        }

        String path = access.getPath(cookie_);
        if (path != null) {
            access.setPath(taintedCookie, newTaintedString(path, taintData_));
        }

        String comment = access.getComment(cookie_);
        if (comment != null) {
            access.setComment(taintedCookie, newTaintedString(comment, taintData_));
        }

        return taintedCookie;
    }

    private String newTaintedString(String value_, TaintData taintData_) {
        return taintingService.newTaintedString(value_, taintData_);
    }
}
