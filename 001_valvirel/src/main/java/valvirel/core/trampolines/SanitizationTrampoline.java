package valvirel.core.trampolines;

import valvirel.core.hook.ExitHookFor;

/**
 * The objects that frameworks make from request data: JSON read by Jackson, request parameters and path variables
 * resolved by Spring MVC, and XML unmarshalled by JAXB, each handed to the core to be inspected and tainted.
 */
public abstract class SanitizationTrampoline extends BootstrapTrampoline {
    private static final String JAXB_UNMARSHALLER = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl";
    private static final String JAXB_BEAN_INFO = "Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;";

    private static SanitizationTrampoline impl;

    protected SanitizationTrampoline() {
        if (impl == null) {
            impl = this;
        }
    }

    protected abstract Object objectMapper_readMapAndClose_impl(Object $this, Object map, Object con, Object source) throws Exception;

    protected abstract Object requestParamMethodArgumentResolver_resolveName(Object $this, String name, Object parameter, Object request, Object src) throws Exception;

    protected abstract Object pathVariableMethodArgumentResolver_resolveName(Object $this, String name, Object parameter, Object request, Object src) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object $this, Object s, Object src, Object wrapperNodeClass, Object xmlReader) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_source_impl(Object $this, Object s, Object wrapperNodeClass, Object source) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_node_impl(Object $this, Object node, Object wrapperNodeClass, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object $this, Object xmlReader, Object wrapperNodeClass, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object $this, Object es, Object wrapperNodeClass, Object result) throws Exception;

    protected abstract Object unmarshallerImpl_unmarshal0_inputStream_impl(Object $this, Object inputStream, Object expectedType, Object value) throws Exception;

    @ExitHookFor(method = "com/fasterxml/jackson/databind/ObjectMapper._readMapAndClose(Lcom/fasterxml/jackson/core/JsonParser;Lcom/fasterxml/jackson/databind/JavaType;)Ljava/lang/Object;")
    public static Object objectMapper_readMapAndClose(Object tag, Object mapper, Object parser, Object valueType, Object result) throws Exception {
        return impl.objectMapper_readMapAndClose_impl(mapper, parser, valueType, result);
    }

    @ExitHookFor(method = "org/springframework/web/method/annotation/RequestParamMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;")
    public static Object requestParamMethodArgumentResolver_resolveName(Object tag, Object resolver, String name, Object parameter, Object request, Object result) throws Exception {
        return impl.requestParamMethodArgumentResolver_resolveName(resolver, name, parameter, request, result);
    }

    @ExitHookFor(method = "org/springframework/web/servlet/mvc/method/annotation/PathVariableMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;")
    public static Object pathVariableMethodArgumentResolver_resolveName(Object tag, Object resolver, String name, Object parameter, Object request, Object result) throws Exception {
        return impl.pathVariableMethodArgumentResolver_resolveName(resolver, name, parameter, request, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Lorg/xml/sax/XMLReader;Lorg/xml/sax/InputSource;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0(Object tag, Object unmarshaller, Object reader, Object source, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(unmarshaller, reader, source, expectedType, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Ljavax/xml/transform/Source;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_source(Object tag, Object unmarshaller, Object source, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_source_impl(unmarshaller, source, expectedType, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Lorg/w3c/dom/Node;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_node(Object tag, Object unmarshaller, Object node, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_node_impl(unmarshaller, node, expectedType, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Ljavax/xml/stream/XMLStreamReader;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_xmlStreamReader(Object tag, Object unmarshaller, Object reader, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlStreamReader_impl(unmarshaller, reader, expectedType, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Ljavax/xml/stream/XMLEventReader;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_xmlEventReader(Object tag, Object unmarshaller, Object reader, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_xmlEventReader_impl(unmarshaller, reader, expectedType, result);
    }

    @ExitHookFor(method = JAXB_UNMARSHALLER + ".unmarshal0(Ljava/io/InputStream;" + JAXB_BEAN_INFO + ")Ljava/lang/Object;")
    public static Object unmarshallerImpl_unmarshal0_inputStream(Object tag, Object unmarshaller, Object input, Object expectedType, Object result) throws Exception {
        return impl.unmarshallerImpl_unmarshal0_inputStream_impl(unmarshaller, input, expectedType, result);
    }
}
