/*
 * A predicate on an HTTP context string, with shared constants that accept everything, reject
 * everything, or accept any non-null context.
 */
package valvirel.core.apip.armr.handler.filter;

public interface ApiContextFilter {

  boolean accepts(String httpContext);

  public static final ApiContextFilter ACCEPT_ALL = new ApiContextFilter() {
    @Override
    public boolean accepts(final String httpContext) { return true; }
  };

  public static final ApiContextFilter ACCEPT_NONE = new ApiContextFilter() {
    @Override
    public boolean accepts(final String httpContext) { return false; }
  };

  /**
   * Unlike ACCEPT_ALL, a null context is rejected here.
   */
  public static final ApiContextFilter ANY_HTTP_CONTEXT = new ApiContextFilter() {
    @Override
    public boolean accepts(final String httpContext) { return httpContext != null; }
  };

}
