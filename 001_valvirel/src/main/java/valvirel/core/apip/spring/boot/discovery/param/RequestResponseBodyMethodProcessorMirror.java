/*
 * Describes a request body parameter, labelled requestBody with no name or default. The required
 * flag comes from the parameter's RequestBody annotation.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.MegamorphicMethod;

final class RequestResponseBodyMethodProcessorMirror extends ArgumentResolverMirror {
    /**
     * Handle for RequestBody.required(), set up in the instance initializer of each mirror.
     */
    private final MegamorphicMethod<Boolean> REQUEST_BODY_REQUIRED;
    {
        REQUEST_BODY_REQUIRED = new MegamorphicMethod<>("org/springframework/web/bind/annotation/RequestBody.required()Z");
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final Object requestBodyAnnotationInstance = ParameterAnnotationUtils.getMethodParameterAnnotation(
            "org.springframework.web.bind.annotation.RequestBody",
            methodParameter
        );

        return new ParameterSource(
                "requestBody",
                null,
                isRequired(requestBodyAnnotationInstance),
                null
        );
    }

    /**
     * A parameter without a RequestBody annotation is reported as not required; otherwise the
     * annotation's required() value is used.
     */
    private boolean isRequired(Object instance) {
        if (instance == null) {
            return false;
        }

        return REQUEST_BODY_REQUIRED.invokeBoolean(instance);

    }
}
