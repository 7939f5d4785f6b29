/*
 * Builds the same result as SimpleSourceMirror: the label fixed at construction, no name or
 * default, and false for required. The resolver and parameter are ignored.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;

final class SimpleSourceWithRequiredMirror extends ArgumentResolverMirror {
    private final String source;

    public SimpleSourceWithRequiredMirror(String source) {
        this.source = source;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        return new ParameterSource(
                source,
                null,
                false,
                null);
    }
}
