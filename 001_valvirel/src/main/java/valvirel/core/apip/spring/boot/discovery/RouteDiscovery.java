/*
 * Turns one Spring MVC RequestMappingInfo, held only as Object, into a Route model by calling
 * Spring's accessors through descriptor-named MegamorphicMethod and MegamorphicField handles
 * instead of compile-time types. fromRequestMappingInfo reads each condition in turn (paths, HTTP
 * methods, params, headers, consumes, produces, custom) and hands the results to the Route
 * constructor. Name/value expressions for params and headers become FieldPredicate variants, and
 * media-type expressions become MediaTypePredicate variants. The class keeps no mutable state, and
 * every call shares the static handles.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.apip.spring.boot.model.FieldPredicate;
import valvirel.core.apip.spring.boot.model.MediaTypePredicate;
import valvirel.core.apip.spring.boot.model.Route;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

final class RouteDiscovery {
  /**
   * Each descriptor string is a Spring class's internal name, a dot, the method name and its JVM
   * signature; these first handles read the condition objects off a RequestMappingInfo.
   */
  private static final MegamorphicMethod<Object> RMI_GET_PATTERN_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getPatternsCondition()Lorg/springframework/web/servlet/mvc/condition/PatternsRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_PATH_PATTERN_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getPathPatternsCondition()Lorg/springframework/web/servlet/mvc/condition/PathPatternsRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_METHOD_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getMethodsCondition()Lorg/springframework/web/servlet/mvc/condition/RequestMethodsRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_PARAMS_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getParamsCondition()Lorg/springframework/web/servlet/mvc/condition/ParamsRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_HEADER_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getHeadersCondition()Lorg/springframework/web/servlet/mvc/condition/HeadersRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_CONSUMES_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getConsumesCondition()Lorg/springframework/web/servlet/mvc/condition/ConsumesRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_PRODUCES_CONDITIONS = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getProducesCondition()Lorg/springframework/web/servlet/mvc/condition/ProducesRequestCondition;");
  private static final MegamorphicMethod<Object> RMI_GET_CUSTOM_CONDITION = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/method/RequestMappingInfo" +
          ".getCustomCondition()Lorg/springframework/web/servlet/mvc/condition/RequestCondition;");
  /**
   * Accessors on the individual condition objects; the patterns and path-patterns pair covers the
   * two kinds of path condition a RequestMappingInfo can carry.
   */
  private static final MegamorphicMethod<Set<String>> PRC_GET_PATTERNS = new MegamorphicMethod<Set<String>>(
      "org/springframework/web/servlet/mvc/condition/PatternsRequestCondition" +
          ".getPatterns()Ljava/util/Set;");
  private static final MegamorphicMethod<Set<String>> PPRC_GET_PATTERN_VALUES = new MegamorphicMethod<Set<String>>(
      "org/springframework/web/servlet/mvc/condition/PathPatternsRequestCondition" +
          ".getPatternValues()Ljava/util/Set;");
  private static final MegamorphicMethod<Set<?>> RMC_GET_METHODS = new MegamorphicMethod<Set<?>>(
      "org/springframework/web/servlet/mvc/condition/RequestMethodsRequestCondition" +
          ".getMethods()Ljava/util/Set;");
  private static final MegamorphicMethod<Set<Object>> PARAM_GET_EXPRESSIONS = new MegamorphicMethod<Set<Object>>(
      "org/springframework/web/servlet/mvc/condition/ParamsRequestCondition" +
          ".getExpressions()Ljava/util/Set;");
  /**
   * Reads a field rather than a method on Spring's param expression, to get the set of names that
   * a valueless expression tests.
   */
  private static final MegamorphicField<Set<String>> PARAM_PAT_NAMES_FIELD = new MegamorphicField<Set<String>>(
      "org/springframework/web/servlet/mvc/condition/ParamsRequestCondition$ParamExpression.namesToMatch");
  private static final MegamorphicMethod<Set<Object>> HEADER_GET_EXPRESSIONS = new MegamorphicMethod<Set<Object>>(
      "org/springframework/web/servlet/mvc/condition/HeadersRequestCondition" +
          ".getExpressions()Ljava/util/Set;");
  /**
   * Shared by param and header expressions, which both extend AbstractNameValueExpression.
   */
  private static final MegamorphicMethod<String> ANVE_GET_NAME = new MegamorphicMethod<String>(
      "org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression" +
          ".getName()Ljava/lang/String;");
  private static final MegamorphicMethod<Object> ANVE_GET_VALUE = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression" +
          ".getValue()Ljava/lang/Object;");
  private static final MegamorphicMethod<Boolean> ANVE_IS_NEGATED = new MegamorphicMethod<Boolean>(
      "org/springframework/web/servlet/mvc/condition/AbstractNameValueExpression" +
          ".isNegated()Z");
  private static final MegamorphicMethod<Set<Object>> CONSUMES_GET_EXPRESSIONS = new MegamorphicMethod<Set<Object>>(
      "org/springframework/web/servlet/mvc/condition/ConsumesRequestCondition" +
          ".getExpressions()Ljava/util/Set;");
  private static final MegamorphicMethod<Set<Object>> PRODUCES_GET_EXPRESSIONS = new MegamorphicMethod<Set<Object>>(
      "org/springframework/web/servlet/mvc/condition/ProducesRequestCondition" +
          ".getExpressions()Ljava/util/Set;");
  /**
   * Shared by consumes and produces expressions, which both extend AbstractMediaTypeExpression.
   */
  private static final MegamorphicMethod<Boolean> AMTE_IS_NEGATED = new MegamorphicMethod<Boolean>(
      "org/springframework/web/servlet/mvc/condition/AbstractMediaTypeExpression" +
          ".isNegated()Z");
  private static final MegamorphicMethod<Object> AMTE_GET_MEDIA_TYPE = new MegamorphicMethod<Object>(
      "org/springframework/web/servlet/mvc/condition/AbstractMediaTypeExpression" +
          ".getMediaType()Lorg/springframework/http/MediaType;");


  /**
   * Static-only helper; the throwing constructor stops instantiation, including through
   * reflection.
   */
  private RouteDiscovery() {
    throw new UnsupportedOperationException();
  }

  /**
   * Each getter below reads one condition, and their null and empty results go to Route as they
   * stand, so Route and its users must tell the two apart.
   */
  public static Route fromRequestMappingInfo(Object requestMappingInfo) {
    Set<String> pathPatterns = getPathPatterns (requestMappingInfo);
    Set<String> methods = getMethods (requestMappingInfo);
    Collection<FieldPredicate> paramPredicates = getParamPredicates (requestMappingInfo);
    Collection<FieldPredicate> headerPredicates = getHeaderPredicates (requestMappingInfo);
    Collection<MediaTypePredicate> consumesPredicates = getConsumesPredicates (requestMappingInfo);
    Collection<MediaTypePredicate> producesPredicates = getProducesPredicates (requestMappingInfo);
    boolean hasCustomCondition = hasCustomCondition (requestMappingInfo);

    return new Route (pathPatterns, methods, paramPredicates, headerPredicates,
        consumesPredicates, producesPredicates, hasCustomCondition);
  }

  private static Set<String> getPathPatterns(Object requestMappingInfo) {
    Object patternsCondition = RMI_GET_PATTERN_CONDITIONS.invoke (requestMappingInfo);

    // The patterns condition is tried first, and the path-pattern condition is read only when it
    // is null, so a mapping such as "/users/{id}" yields its string patterns from whichever
    // condition is set.
    if (patternsCondition != null)
      return PRC_GET_PATTERNS.invoke (patternsCondition);

    Object pathPatternsCondition = RMI_GET_PATH_PATTERN_CONDITIONS.invoke (requestMappingInfo);

    return PPRC_GET_PATTERN_VALUES.invoke (pathPatternsCondition);
  }

  private static Set<String> getMethods(Object requestMappingInfo) {
    Object methodsCondition = RMI_GET_METHOD_CONDITIONS.invoke (requestMappingInfo);
    Set<?> methods = RMC_GET_METHODS.invoke (methodsCondition); // NB: may be null

    // An absent or empty method set becomes null rather than an empty set; in Spring an empty
    // methods condition matches any HTTP method.
    if ((methods == null) || methods.isEmpty())
      return null;

    Set<String> methodNames = new HashSet<String> ();

    for (Object method : methods) {
      // Each element is a RequestMethod enum constant, so toString gives its name, e.g. GET.
      methodNames.add (method.toString ());
    }

    return methodNames;
  }

  private static Collection<FieldPredicate> getParamPredicates(Object requestMappingInfo) {
    Object paramsCondition = RMI_GET_PARAMS_CONDITIONS.invoke (requestMappingInfo);

    // A missing params condition yields null, while a condition with no expressions yields an
    // empty set, keeping the two cases distinct.
    if (paramsCondition == null)
      return null;

    Set<Object> expressions = PARAM_GET_EXPRESSIONS.invoke (paramsCondition);

    if ((expressions == null) || expressions.isEmpty ())
      return Collections.emptySet ();

    // Presized to the expression count; one predicate per expression, in the set's iteration
    // order.
    List<FieldPredicate> predicates = new ArrayList<FieldPredicate> (expressions.size ());

    for (Object expression : expressions) {
      predicates.add (convertParamPredicate (expression));
    }

    return predicates;
  }

  /**
   * Chooses the predicate by negation flag and by whether a value is present: "version=2" becomes
   * HaveMatchingValue("version", "2"), "version!=2" becomes HaveDifferentValue("version", "2"),
   * "debug" becomes HaveOneOf and "!debug" becomes HaveNoneOf over the names to match.
   */
  private static FieldPredicate convertParamPredicate(Object expression) {
    boolean isNegated = ANVE_IS_NEGATED.invokeBoolean (expression);
    Object value = ANVE_GET_VALUE.invoke (expression); // NB: may be NULL

    if (value != null) {
      // The name is fetched only on the valued path; the valueless path reads the names field
      // instead.
      String name = ANVE_GET_NAME.invoke (expression);

      return isNegated
          ? new FieldPredicate.HaveDifferentValue (name, value.toString ())
          : new FieldPredicate.HaveMatchingValue (name, value.toString ());
    }

    // Without a value, the expression only tests for the presence of parameter names
    Set<String> namesToMatch = PARAM_PAT_NAMES_FIELD.getObject (expression);

    return isNegated
        ? new FieldPredicate.HaveNoneOf (namesToMatch)
        : new FieldPredicate.HaveOneOf (namesToMatch);
  }

  private static Collection<FieldPredicate> getHeaderPredicates(Object requestMappingInfo) {
    Object headersCondition = RMI_GET_HEADER_CONDITIONS.invoke (requestMappingInfo);

    // Same null-versus-empty rule as for params.
    if (headersCondition == null)
      return null;

    Set<Object> expressions = HEADER_GET_EXPRESSIONS.invoke (headersCondition);

    if ((expressions == null) || expressions.isEmpty ())
      return Collections.emptySet ();

    List<FieldPredicate> predicates = new ArrayList<FieldPredicate> (expressions.size ());

    for (Object expression : expressions) {
      predicates.add (convertHeaderPredicate (expression));
    }

    return predicates;
  }

  /**
   * Unlike params, a valueless header expression wraps its single name in a one-element set, so
   * "!X-Debug" becomes HaveNoneOf({"X-Debug"}) and "X-Debug" becomes HaveOneOf({"X-Debug"}).
   */
  private static FieldPredicate convertHeaderPredicate(Object expression) {
    boolean isNegated = ANVE_IS_NEGATED.invokeBoolean (expression);
    Object value = ANVE_GET_VALUE.invoke (expression); // NB: may be NULL
    String name = ANVE_GET_NAME.invoke (expression);

    if (value != null) {
      return isNegated
          ? new FieldPredicate.HaveDifferentValue (name, value.toString ())
          : new FieldPredicate.HaveMatchingValue (name, value.toString ());
    }

    return isNegated
        ? new FieldPredicate.HaveNoneOf (Collections.singleton (name))
        : new FieldPredicate.HaveOneOf (Collections.singleton (name));
  }

  private static Collection<MediaTypePredicate> getConsumesPredicates(Object requestMappingInfo) {
    Object consumesCondition = RMI_GET_CONSUMES_CONDITIONS.invoke (requestMappingInfo);
    // The expression set is passed on directly; convertMediaPredicates expects it to be non-null.
    Set<Object> expressions = CONSUMES_GET_EXPRESSIONS.invoke (consumesCondition);

    return convertMediaPredicates (expressions);
  }

  private static Collection<MediaTypePredicate> getProducesPredicates(Object requestMappingInfo) {
    Object producesCondition = RMI_GET_PRODUCES_CONDITIONS.invoke (requestMappingInfo);
    // Same path as consumes, for the produces condition.
    Set<Object> expressions = PRODUCES_GET_EXPRESSIONS.invoke (producesCondition);

    return convertMediaPredicates (expressions);
  }

  private static Collection<MediaTypePredicate> convertMediaPredicates(Set<Object> expressions) {
    // No expressions give null, not an empty collection, so Route receives null for a mapping
    // without consumes or produces constraints.
    if (expressions.isEmpty ()) // NB: `expressions` may not be NULL
      return null;

    List<MediaTypePredicate> predicates = new ArrayList<MediaTypePredicate> (expressions.size ());

    for (Object expression : expressions) {
      boolean isNegated = AMTE_IS_NEGATED.invokeBoolean (expression);
      // Keeps the MediaType's string form, e.g. "application/json"; parameters such as a charset
      // stay inside that string.
      String mediaType = AMTE_GET_MEDIA_TYPE.invoke (expression).toString ();
      MediaTypePredicate predicate;

      // A negated expression such as "!text/plain" becomes NotMatches("text/plain"); any other
      // becomes Matches.
      if (isNegated) {
        predicate = new MediaTypePredicate.NotMatches (mediaType);
      }
      else {
        predicate = new MediaTypePredicate.Matches (mediaType);
      }

      predicates.add (predicate);
    }

    return predicates;
  }

  private static boolean hasCustomCondition(Object requestMappingInfo) {
    // Only the presence of a custom condition is recorded; its content is not inspected, so Route
    // carries just a flag.
    return RMI_GET_CUSTOM_CONDITION.invoke (requestMappingInfo) != null;
  }
}
