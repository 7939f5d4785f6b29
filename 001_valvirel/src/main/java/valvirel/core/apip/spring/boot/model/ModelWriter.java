/*
 * Serializes one discovered API endpoint into a version 1 JSON object appended to a
 * caller-supplied StringBuilder. writeV1 writes the endpoint identity fields, the controller
 * method and its parameters, then hands the route to putRouting for its media-type and field
 * predicates. The predicate helpers turn each predicate into a short string form, with a leading
 * "!" marking negation. All output goes through one JsonWriter, so every begin call must stay
 * paired with its end call in the order shown.
 */
package valvirel.core.apip.spring.boot.model;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.utils.json.JsonWriter;

public final class ModelWriter {

	/**
	 * Throws whenever it is invoked, including through reflection, so the class stays a
	 * static-only holder.
	 */
	private ModelWriter() {
		throw new UnsupportedOperationException();
	}


	/**
	 * Writes a complete top-level object whose schemaVersion is fixed to "1", so changing field
	 * names or nesting here changes the version 1 output shape. Any IOException comes from the
	 * JsonWriter calls.
	 */
	public static void writeV1(long discoveryTime, String nodeId, ApiConfiguration apiConfiguration, String method, String path, ApiBinding apiBinding, StringBuilder builder)
		throws IOException {
		Handler handler = apiBinding.getHandler();
		JsonWriter out = new JsonWriter(builder);

		out.beginObject()
			.put("nodeId",              nodeId)
			.put("discoveryTimestamp",  discoveryTime)
			.put("schemaVersion",       "1")
			.put("framework",           apiConfiguration.getFramework())
			.put("type",                apiConfiguration.getApiType())
			.put("path",                path)
			.put("method",              method)
			.beginObject("controllerMethod")
				.put("methodDescriptor",   handler.getMethodDescriptor())
				.put("controller",         handler.getSimpleHandlerName())
				.endObject()
			.beginArray("parameters");
		// Writes one object per handler parameter. The location and name come from the parameter's
		// ParameterSource, while the type comes from the parameter itself.
		for (HandlerParameter p : handler.getParameters()) {
			ParameterSource ps = p.getSource();
			out.beginObject()
			   .put("type",   p.getModelTypeName())
			   .put("location", ps.getSource())
			   .put("name",     ps.getDetails())
				.endObject();
		}
		out.endArray();

		// Routing is written after the parameters array is closed, so it becomes a sibling field
		// of the outer object.
		putRouting(out, apiBinding.getRoute());

		out.endObject();
	}


	private static void putRouting(JsonWriter out, Route route) throws IOException {
		out.beginObject("routing");

		// A null media-type predicate list leaves its key out entirely. The parameter and header
		// lists below are checked by size instead, so they are dereferenced without a null check.
		if (route.getProducesPredicates() != null) {
			out.beginArray("produces");

			for (MediaTypePredicate mp : route.getProducesPredicates()) {
				out.put(getMediaPredicateV1(mp));
			}
			out.endArray();
		}

		if (route.getConsumesPredicates() != null) {
			out.beginArray("consumes");

			for (MediaTypePredicate mp : route.getConsumesPredicates()) {
				out.put(getMediaPredicateV1(mp));
			}
			out.endArray();
		}

		if (route.getParameterPredicates().size() > 0) {
			out.beginArray("params");

			for (FieldPredicate fp : route.getParameterPredicates()) {
				out.put(getFieldPredicateV1(fp));
			}
			out.endArray();
		}

		if (route.getHeaderPredicates().size() > 0) {
			out.beginArray("headers");

			for (FieldPredicate fp : route.getHeaderPredicates()) {
				out.put(getFieldPredicateV1(fp));
			}
			out.endArray();
		}

		// Written in every case, so the routing object is never empty even when no predicate array
		// is emitted.
		out.put("additionalRouting", route.hasCustomContitions());

		out.endObject();
	}


	/**
	 * Any predicate that is not Matches is cast to NotMatches, so these are assumed to be the only
	 * two subtypes. For example, NotMatches for text/html yields "!text/html".
	 */
	private static String getMediaPredicateV1(MediaTypePredicate mp) {
		if (mp instanceof MediaTypePredicate.Matches) {
			return ((MediaTypePredicate.Matches) mp).getMediaType();
		} else {
			MediaTypePredicate.NotMatches nm = (MediaTypePredicate.NotMatches) mp;
			return "!" + nm.getMediaType();
		}
	}


	/**
	 * Renders a single field a as "a", several fields as "a,b", their negations as "!a" or
	 * "!(a,b)", a value match as "name=value" and a mismatch as "name!=value". Any other subtype
	 * goes to the self-test hook and, if that returns, yields "UNKNOWN".
	 */
	private static String getFieldPredicateV1(FieldPredicate fp) {
		String result;

		if (fp instanceof FieldPredicate.HaveOneOf) {
			FieldPredicate.HaveOneOf f = (FieldPredicate.HaveOneOf) fp;
			// A single field skips the CSV helper, which is why a negated single field gets no
			// parentheses.
			if (f.getSatisfyingFields().size() == 1) {
				result = f.getSatisfyingFields().iterator().next();
			} else {
				StringBuilder tmp = new StringBuilder();
				putCsv(tmp, f.getSatisfyingFields());
				result = tmp.toString();
			}
		} else if (fp instanceof FieldPredicate.HaveNoneOf) {
			FieldPredicate.HaveNoneOf f = (FieldPredicate.HaveNoneOf) fp;
			if (f.getSatisfyingFields().size() == 1) {
				result = "!" + f.getSatisfyingFields().iterator().next();
			} else {
				StringBuilder tmp = new StringBuilder("!(");
				putCsv(tmp, f.getSatisfyingFields());
				tmp.append(")");
				result = tmp.toString();
			}
		} else if (fp instanceof FieldPredicate.HaveMatchingValue) {
			FieldPredicate.HaveMatchingValue f = (FieldPredicate.HaveMatchingValue) fp;
			result = f.getFieldName() + "=" + f.getValue();
		} else if (fp instanceof FieldPredicate.HaveDifferentValue) {
			FieldPredicate.HaveDifferentValue f = (FieldPredicate.HaveDifferentValue) fp;
			result = f.getFieldName() + "!=" + f.getValue();
		} else {
			BuiltInSelfTest.API_PROTECT.failIfEnabled("Incomplete predicate output match on the instance of " + fp.getClass());
			result = "UNKNOWN";
		}
		
		return result;
	}


	/**
	 * Joins the fields with commas and no spaces, in the set's iteration order. An empty set
	 * appends nothing, so an empty HaveNoneOf renders as "!()" and an empty HaveOneOf as "".
	 */
	private static void putCsv(StringBuilder tmp, Set<String> fields) {
		if (fields.isEmpty()) {
			return;
		}

		Iterator<String> iterator = fields.iterator();
		tmp.append(iterator.next());
		while (iterator.hasNext()) {
			tmp.append(",");
			tmp.append(iterator.next());
		}
	}

}
