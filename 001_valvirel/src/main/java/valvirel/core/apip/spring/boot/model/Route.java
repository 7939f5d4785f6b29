package valvirel.core.apip.spring.boot.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The conditions a request has to meet to be routed to a handler.
 * Supported methods, produces and consumes predicates are null when the route does not restrict them.
 */
public final class Route {

	private final Set<String> pathPatterns;
	private final Set<String> supportedMethods;
	private final Collection<FieldPredicate> parameterPredicates;
	private final Collection<FieldPredicate> headerPredicates;
	private final Collection<MediaTypePredicate> consumesPredicates;
	private final Collection<MediaTypePredicate> producesPredicates;
	private final boolean hasCustomConditions;

	public Route(Set<String> pathPatterns, Set<String> supportedMethods,
		Collection<FieldPredicate> parameterPredicates, Collection<FieldPredicate> headerPredicates,
		Collection<MediaTypePredicate> consumesPredicates, Collection<MediaTypePredicate> producesPredicates,
		boolean hasCustomConditions) {
		this.pathPatterns = pathPatterns;
		this.supportedMethods = supportedMethods;
		this.parameterPredicates = parameterPredicates == null ? Collections.<FieldPredicate>emptySet() : parameterPredicates;
		this.headerPredicates = headerPredicates == null ? Collections.<FieldPredicate>emptySet() : headerPredicates;
		this.consumesPredicates = consumesPredicates;
		this.producesPredicates = producesPredicates;
		this.hasCustomConditions = hasCustomConditions;
	}

	public Set<String> getPathPatterns() {
		return pathPatterns;
	}

	public Set<String> getSupportedMethods() {
		return supportedMethods;
	}

	public Collection<FieldPredicate> getParameterPredicates() {
		return parameterPredicates;
	}

	public Collection<FieldPredicate> getHeaderPredicates() {
		return headerPredicates;
	}

	public Collection<MediaTypePredicate> getConsumesPredicates() {
		return consumesPredicates;
	}

	public Collection<MediaTypePredicate> getProducesPredicates() {
		return producesPredicates;
	}

	public boolean hasCustomContitions() {
		return hasCustomConditions;
	}

}
