/*
 * Builds an ApiConfiguration from a live Spring application context. It fetches the MVC handler
 * mapping and adapter beans by name, prepares parameter-source discovery from the adapter, then
 * pairs each mapping entry's route with its handler. RouteDiscovery reads the RequestMappingInfo
 * key and HandlerDiscovery reads the handler-method value, and each pair yields one ApiBinding.
 */
package valvirel.core.apip.spring.boot.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import valvirel.core.apip.spring.boot.model.ApiBinding;
import valvirel.core.apip.spring.boot.model.ApiConfiguration;
import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

public final class SpringBootDiscovery {
  private static final MegamorphicMethod<Object> BEAN_LOOKUP_METHOD = new MegamorphicMethod<Object>(
      "org/springframework/beans/factory/BeanFactory" +
          ".getBean(Ljava/lang/String;)Ljava/lang/Object;");
  private static final MegamorphicMethod<Map<Object, Object>> MAPPING_LOOKUP_METHOD = new MegamorphicMethod<Map<Object, Object>>(
      "org/springframework/web/servlet/handler/AbstractHandlerMethodMapping" +
          ".getHandlerMethods()Ljava/util/Map;");
  private static final MegamorphicField<Object> RMHA_PARAMETER_NAME_DISCOVERER = new MegamorphicField<Object>(
      "org/springframework/web/servlet/mvc/method/annotation/RequestMappingHandlerAdapter" +
          ".parameterNameDiscoverer");


  private SpringBootDiscovery() {
    throw new UnsupportedOperationException ();
  }

  public static ApiConfiguration extractApiConfigurationFromApplicationContext(
      Object applicationContext) {
    // Beans are looked up by Spring MVC's default bean names, so only this request-mapping pair is
    // read and other handler mappings are not visited.
    Object handlerMapping = BEAN_LOOKUP_METHOD.invoke (applicationContext,
        "requestMappingHandlerMapping");
    Object handlerAdapter = BEAN_LOOKUP_METHOD.invoke (applicationContext,
        "requestMappingHandlerAdapter");
    // The adapter's parameterNameDiscoverer field is read directly, so parameter discovery works
    // with the adapter's own name discoverer.
    ParameterSourceDiscovery discovery = ParameterSourceDiscovery.forRequestMappingHandlerAdapter (
        handlerAdapter, RMHA_PARAMETER_NAME_DISCOVERER.getObject (handlerAdapter));
    Map<Object, Object> handlerMethods = MAPPING_LOOKUP_METHOD.invoke (handlerMapping);
    List<ApiBinding> bindings = new ArrayList<ApiBinding> (handlerMethods.size ());

    // One binding per map entry, in the map's iteration order.
    for (Map.Entry<Object, Object> entry : handlerMethods.entrySet ()) {
      bindings.add (new ApiBinding (
          RouteDiscovery.fromRequestMappingInfo (entry.getKey ()),
          HandlerDiscovery.fromHandlerMethod (discovery, entry.getValue ())));
    }

    return new ApiConfiguration (bindings);
  }
}
