/*
 * Turns an ArmrApiFilter rule into an ApiContextFilter. A null rule accepts every context,
 * including null. An all-targets rule accepts any non-null context. Otherwise each URL pattern
 * becomes a wildcard filter, and a context passes if any of them accepts it.
 */
package valvirel.core.apip.armr.handler.filter;

import renlera.api.ArmrBoolean;
import renlera.api.apiprotect.ArmrApiFilter;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.armr.ArmrRuleReader;

public final class ApiContextFilters {

  private ApiContextFilters() { throw new UnsupportedOperationException(); }

  /**
   * Builds an OR over the given filters. An empty list rejects everything, a single filter is
   * returned as is without a wrapper, and the loop stops at the first filter that accepts.
   */
  private static ApiContextFilter anyOf(final List<ApiContextFilter> otherFilters) {
    switch (otherFilters.size()) {
      case 0: return ApiContextFilter.ACCEPT_NONE;
      case 1: return otherFilters.iterator().next();
      default:
        return new ApiContextFilter() {
          @Override
          public boolean accepts(final String httpContext) {
            for (ApiContextFilter filter: otherFilters)
              if (filter.accepts(httpContext)) return true;
            return false;
          }
        };
    }
  }

  public static ApiContextFilter forFilter(final ArmrApiFilter filter) {
    if (filter == null) return ApiContextFilter.ACCEPT_ALL;
    else if (filter.onAllTargets() == ArmrBoolean.TRUE) return ApiContextFilter.ANY_HTTP_CONTEXT;
    else {
      // A rule with no URL patterns ends up as ACCEPT_NONE through anyOf.
      final String [] urlPatterns = ArmrRuleReader.toStringArray(filter.getUrlPatterns());
      final List<ApiContextFilter> otherFilters = new ArrayList<>(urlPatterns.length);
      for (String urlPattern: urlPatterns)
        otherFilters.add(UrlWildcardFilter.forUrlPattern(urlPattern));
      return anyOf(otherFilters);
    }
  }

}
