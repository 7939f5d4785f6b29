/*
 * Compiles one URL pattern into one of four ApiContextFilter matchers, chosen by whether the
 * pattern has a '*' and whether it ends with '/'. Without a '*' the pattern is a prefix. With a
 * '*' it is split into the text before and after it. The suffix is placed by lining up its first
 * '/' with the first '/' found in the context after the prefix. A trailing slash lets anything
 * follow the match; otherwise the match must stop at the end or at a '/'.
 */
package valvirel.core.apip.armr.handler.filter;

final class UrlWildcardFilter {

  // Only the first '*' is treated as a wildcard; it matches a single path segment part.
  static ApiContextFilter forUrlPattern(final String urlPattern) {
    final boolean urlPatternEndedWithSlash = urlPattern.endsWith("/");
    final int firstWildcard = urlPattern.indexOf('*');
    if (firstWildcard < 0) {
      if (urlPatternEndedWithSlash) return new SimpleUrlPrefix(urlPattern);
      else return new NoTrailingSlashUrlPrefix(urlPattern);
    } else {
      final String prefix = urlPattern.substring(0, firstWildcard);
      final String suffix = urlPattern.substring(firstWildcard + 1);
      final int firstSlashInSuffix = suffix.indexOf('/');
      // The pattern ends with '/' after the '*', so the suffix always holds a '/' here and
      // firstSlashInSuffix is never -1.
      if (urlPatternEndedWithSlash) return new TrailingSlashUrlPattern(prefix, suffix, firstSlashInSuffix);
      else {
        final int assumedFirstSlash = firstSlashInSuffix >= 0 ? firstSlashInSuffix : suffix.length();
        return new NoTrailingSlashUrlPattern(prefix, suffix, assumedFirstSlash);
      }
    }
  }

  private static final class SimpleUrlPrefix implements ApiContextFilter {
    private final String prefix;

    SimpleUrlPrefix(final String prefix) { this.prefix = prefix; }

    @Override
    public boolean accepts(final String httpContext) {
      return httpContext != null && httpContext.startsWith(prefix);
    }
  }

  /**
   * e.g. pattern '/api' accepts '/api' and '/api/x' but rejects '/apix'.
   */
  private static final class NoTrailingSlashUrlPrefix implements ApiContextFilter {
    private final String prefix;

    public NoTrailingSlashUrlPrefix(final String prefix) { this.prefix = prefix; }

    @Override
    public boolean accepts(final String httpContext) {
      if (httpContext == null) return false;

      if (!httpContext.startsWith(prefix)) return false;

      else return prefix.length() == httpContext.length() || httpContext.charAt(prefix.length()) == '/';
    }
  }

  private static final class TrailingSlashUrlPattern implements ApiContextFilter {
    private final String prefix;
    private final String suffix;
    private final int firstSuffixSlash;

    public TrailingSlashUrlPattern(final String prefix, final String suffix, final int firstSuffixSlash) {
      this.prefix = prefix;
      this.suffix = suffix;
      this.firstSuffixSlash = firstSuffixSlash;
    }

    @Override
    public boolean accepts(final String httpContext) {
      if (httpContext == null) return false;

      if (httpContext.length() < prefix.length() + suffix.length()) return false;

      if (!httpContext.startsWith(prefix)) return false;

      final int slashIndex = httpContext.indexOf('/', 1 + prefix.length());
      // Rejects when the slash comes too early for the suffix text before its first '/' to fit
      // after the prefix; a missing slash (-1) always fails this check.
      if (slashIndex < firstSuffixSlash + prefix.length())
        return false;
      else
        return httpContext.regionMatches(slashIndex - firstSuffixSlash, suffix, 0, suffix.length());
    }
  }

  private static final class NoTrailingSlashUrlPattern implements ApiContextFilter {
    private final String prefix;
    private final String suffix;
    private final int assumedFirstSlash;

    public NoTrailingSlashUrlPattern(final String prefix, final String suffix, final int assumedFirstSlash) {
      this.prefix = prefix;
      this.suffix = suffix;
      this.assumedFirstSlash = assumedFirstSlash;
    }

    @Override
    public boolean accepts(final String httpContext) {
      if (httpContext == null) return false;

      if (httpContext.length() < prefix.length() + suffix.length()) return false;

      if (!httpContext.startsWith(prefix)) return false;

      final int slashIndex = httpContext.indexOf('/', 1 + prefix.length());
      // When no later '/' exists, the end of the context plays the slash's role, matching how
      // assumedFirstSlash was derived.
      final int matchEnd = slashIndex < 0 ? httpContext.length() : slashIndex;

      if (matchEnd < prefix.length() + assumedFirstSlash) {
        return false;
      } else if (httpContext.regionMatches(matchEnd - assumedFirstSlash, suffix, 0, suffix.length())) {
        final int afterPattern = matchEnd - assumedFirstSlash + suffix.length();
        return afterPattern == httpContext.length() || httpContext.charAt(afterPattern) == '/';
      } else {
        return false;
      }
    }
  }

}
