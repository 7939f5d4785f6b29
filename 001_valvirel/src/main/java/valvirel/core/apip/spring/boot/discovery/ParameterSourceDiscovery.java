/*
 * Classifies where a Spring MVC handler parameter gets its value. It takes the adapter's argument
 * resolvers in order, and for each parameter it picks the first resolver whose supportsParameter
 * returns true. It then looks up a mirror under that resolver's exact runtime class name, and the
 * mirror describes the source. A supporting resolver without a mirror gives UNKNOWN, and no
 * supporting resolver gives NOT_FOUND. The table of names to mirrors is fixed when the object is
 * built.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.apip.spring.boot.discovery.param.ArgumentResolverMirror;
import valvirel.core.apip.spring.boot.discovery.param.ParamNameDiscoverer;
import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;

public final class ParameterSourceDiscovery {

  private static final MegamorphicMethod<List<Object>> RMHA_GET_ARGUMENT_RESOLVERS = new MegamorphicMethod<>("org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter.getArgumentResolvers()Ljava/util/List;");
  private static final MegamorphicMethod<Boolean> HMAR_SUPPORTS_PARAMETER = new MegamorphicMethod<>("org/springframework/web/method/support/HandlerMethodArgumentResolver.supportsParameter(Lorg/springframework/core/MethodParameter;)Z");

  /**
   * Kept in the adapter's order, because the first supporting resolver alone decides the answer.
   */
  private final List<Object> resolvers;
  private final Map<String, ArgumentResolverMirror> mirrors;

  private ParameterSourceDiscovery(final List<Object> resolvers, final Map<String, ArgumentResolverMirror> mirrors) {
    this.resolvers = resolvers;
    this.mirrors = mirrors;
  }

  public ParameterSource getSource(final Object methodParameter) {
    // Several resolvers may support the same parameter, but only the first is consulted, even when
    // it has no mirror and a later one would.
    for (Object resolver: resolvers) {
      if (HMAR_SUPPORTS_PARAMETER.invokeBoolean(resolver, methodParameter)) {
        // The lookup uses the exact runtime class name, so a subclass of a listed resolver is not
        // found and yields UNKNOWN.
        final String resolverClassName = resolver.getClass().getName();
        final ArgumentResolverMirror mirror = mirrors.get(resolverClassName);
        if (mirror != null) return mirror.describe(resolver, methodParameter);
        else {
          System.out.println("Unuspported handler class " + resolverClassName);
          return ParameterSource.UNKNOWN;
        }
      }
    }
    return ParameterSource.NOT_FOUND;
  }

  /**
   * Both arguments are Spring objects passed as Object; the name discoverer is wrapped once and
   * shared by every mirror that needs it.
   */
  public static ParameterSourceDiscovery forRequestMappingHandlerAdapter(
      final Object requestMappingHandlerAdapter,
      final Object parameterNameDiscoverer
  ) {
    final ParamNameDiscoverer paramNameDiscoverer = new ParamNameDiscoverer(parameterNameDiscoverer);

    final Map<String, ArgumentResolverMirror> mirrors = new HashMap<>();

    // namedArgumentFrom mirrors get the shared name discoverer plus a kind label; simple mirrors
    // get only a fixed label.
    mirrors.put(
        "org.springframework.web.method.annotation.RequestParamMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "requestParameter"));
    // Each single-value resolver is paired with its Map variant: the single one takes the
    // discoverer, and the map one takes a fixed label.
    mirrors.put(
        "org.springframework.web.method.annotation.RequestParamMapMethodArgumentResolver",
        ArgumentResolverMirror.simple("parameterMap"));

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.PathVariableMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "requestPath"));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.PathVariableMapMethodArgumentResolver",
        ArgumentResolverMirror.simple("requestPathMap"));

    // Matrix variables use their own factories, and only the single-value form takes the
    // discoverer.
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.MatrixVariableMethodArgumentResolver",
        ArgumentResolverMirror.pathMatrixParam(paramNameDiscoverer));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.MatrixVariableMapMethodArgumentResolver",
        ArgumentResolverMirror.pathMatrixMapParam());

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.ServletModelAttributeMethodProcessor",
        ArgumentResolverMirror.simple("modelAttribute"));

    // Body and part resolvers have their own factories; only requestPart takes the discoverer.
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor",
        ArgumentResolverMirror.requestBody());
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.RequestPartMethodArgumentResolver",
        ArgumentResolverMirror.requestPart(paramNameDiscoverer));

    mirrors.put(
        "org.springframework.web.method.annotation.RequestHeaderMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "header"));
    mirrors.put(
        "org.springframework.web.method.annotation.RequestHeaderMapMethodArgumentResolver",
        ArgumentResolverMirror.simple("headerMap"));

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.ServletCookieValueMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "cookie"));

    mirrors.put(
        "org.springframework.web.method.annotation.ExpressionValueMethodArgumentResolver",
        ArgumentResolverMirror.expressionValue());

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.SessionAttributeMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "sessionAttribute"));

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.RequestAttributeMethodArgumentResolver",
        ArgumentResolverMirror.namedArgumentFrom(paramNameDiscoverer, "requestAttribute"));

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.ServletRequestMethodArgumentResolver",
        ArgumentResolverMirror.simple("servletRequest"));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.ServletResponseMethodArgumentResolver",
        ArgumentResolverMirror.simple("servletResponse"));

    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.HttpEntityMethodProcessor",
        ArgumentResolverMirror.simple("httpEntity"));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.RedirectAttributesMethodArgumentResolver",
        ArgumentResolverMirror.simple("redirectAttributes"));

    mirrors.put(
        "org.springframework.web.method.annotation.ModelMethodProcessor",
        ArgumentResolverMirror.simple("model"));
    // Model and Map processors share the label 'model', so the two are reported alike.
    mirrors.put(
        "org.springframework.web.method.annotation.MapMethodProcessor",
        ArgumentResolverMirror.simple("model"));

    mirrors.put(
        "org.springframework.web.method.annotation.ErrorsMethodArgumentResolver",
        ArgumentResolverMirror.simple("modelErrors"));
    mirrors.put(
        "org.springframework.web.method.annotation.SessionStatusMethodArgumentResolver",
        ArgumentResolverMirror.simple("sessionStatus"));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.UriComponentsBuilderMethodArgumentResolver",
        ArgumentResolverMirror.simple("uriComponentBuilder"));
    // The label is the literal string "null", not a null reference.
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.ContinuationHandlerMethodArgumentResolver",
        ArgumentResolverMirror.simple("null"));
    mirrors.put(
        "org.springframework.web.servlet.mvc.method.annotation.PrincipalMethodArgumentResolver",
        ArgumentResolverMirror.simple("principal"));

    // The resolver list is fetched here, once per instance, and its order is the order in which
    // getSource tries resolvers.
    return new ParameterSourceDiscovery(
        RMHA_GET_ARGUMENT_RESOLVERS.invoke(requestMappingHandlerAdapter),
        mirrors
    );
  }

}
