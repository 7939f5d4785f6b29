/*
 * Describes a multipart request part using the RequestPart annotation read directly from the
 * parameter rather than from the resolver. The name comes from the annotation, or from the
 * ParamNameDiscoverer when the annotation or its name is absent or empty. There is never a default
 * value.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;
import valvirel.core.utils.StringUtils;

final class RequestPartMethodArgumentResolverMirror extends ArgumentResolverMirror {
    private final ParamNameDiscoverer paramNameDiscoverer;

    RequestPartMethodArgumentResolverMirror(ParamNameDiscoverer paramNameDiscoverer) {
        this.paramNameDiscoverer = paramNameDiscoverer;
    }

    /**
     * Handles for RequestPart.name() and required(), created for each instance rather than shared
     * statically.
     */
    final MegamorphicMethod<String> REQUEST_PART_NAME =
            new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestPart.name()Ljava/lang/String;");
    final MegamorphicMethod<String> REQUEST_PART_REQUIRED =
            new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestPart.required()Z");

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object requestPartAnnotationInstance = ParameterAnnotationUtils.getMethodParameterAnnotation(
            "org.springframework.web.bind.annotation.RequestPart",
            methodParameter
        );

        // With no annotation there is no name yet, so the fallback below applies.
        String requestPartName = requestPartAnnotationInstance == null
            ? null
            : REQUEST_PART_NAME.invoke(requestPartAnnotationInstance);

        if (StringUtils.isNullOrEmpty(requestPartName)) {
            requestPartName = paramNameDiscoverer.getName(methodParameter);
        }

        // Without the annotation the part counts as optional; with it, the annotation's required()
        // value is used.
        final boolean isRequired = requestPartAnnotationInstance == null
            ? false
            : REQUEST_PART_REQUIRED.invokeBoolean(requestPartAnnotationInstance);

        return new ParameterSource(
                "requestPart",
                requestPartName,
                isRequired,
                null
        );
    }
}
