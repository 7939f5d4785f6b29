/*
 * Describes a single matrix variable by combining the resolver's named value info (name, required
 * flag and default) with the annotation's pathVar, so variables scoped to different path segments
 * get distinct identifiers.
 */
package valvirel.core.apip.spring.boot.discovery.param;

import valvirel.core.apip.spring.boot.model.ParameterSource;
import valvirel.core.utils.StringUtils;

final class MatrixVariableMethodArgumentResolverMirror extends ArgumentResolverMirror {
    private final ParamNameDiscoverer nameDiscoverer;

    MatrixVariableMethodArgumentResolverMirror(ParamNameDiscoverer nameDiscoverer) {
        this.nameDiscoverer = nameDiscoverer;
    }

    @Override
    public ParameterSource describe(Object argumentResolver, Object methodParameter) {
        final NameValueInfoBridge.NameValueInfo info = NameValueInfoBridge.getNameValueInfo(
            nameDiscoverer, argumentResolver, methodParameter
        );

        final String pathVar = MatrixParamUtils.getMatrixPathVar(methodParameter);

        final String identifier;

        // Without a pathVar the identifier is the bare name; with one, name "color" and pathVar
        // "petId" give "name=color;pathVar=petId". A null or an empty pathVar both take the bare
        // branch.
        if (StringUtils.isNullOrEmpty(pathVar)) {
            identifier = info.getName();
        } else {
            identifier = "name=" + info.getName() + ";pathVar=" + pathVar;
        }

        return new ParameterSource(
                "matrixVariable",
                identifier,
                info.isRequired(),
                info.getDefaultValue());
    }
}
