/*
 * Describes any named-value parameter generically: the name, required flag and default come from
 * the resolver via NameValueInfoBridge, while the source label is whatever the factory was given.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class NamedValueArgumentResolverMirror extends ArgumentResolverMirror {
    private final ParamNameDiscoverer nameDiscoverer;
    /**
     * This label is copied unchanged into each result, which lets one class serve several kinds of
     * named-value resolver.
     */
    private final String source;

    NamedValueArgumentResolverMirror(
            ParamNameDiscoverer nameDiscoverer,
            String source
    ) {
        this.nameDiscoverer = nameDiscoverer;
        this.source = source;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final NameValueInfoBridge.NameValueInfo nvi = NameValueInfoBridge.getNameValueInfo(nameDiscoverer, argumentResolver, methodParameter);
        return new ParameterSource(
                source,
                nvi.getName(),
                nvi.isRequired(),
                nvi.getDefaultValue()
        );
    }
}
