package valvirel.core.apip.spring.boot.model;

import java.util.Set;

/**
 * A condition of a route on the request parameters or headers.
 */
public abstract class FieldPredicate {

	private FieldPredicate() {
	}

	/** One of the fields is present. */
	public static final class HaveOneOf extends OnFields {
		public HaveOneOf(Set<String> satisfyingFields) {
			super(satisfyingFields);
		}
	}

	/** None of the fields is present. */
	public static final class HaveNoneOf extends OnFields {
		public HaveNoneOf(Set<String> satisfyingFields) {
			super(satisfyingFields);
		}
	}

	/** The field has the value. */
	public static final class HaveMatchingValue extends OnValue {
		public HaveMatchingValue(String fieldName, String value) {
			super(fieldName, value);
		}
	}

	/** The field does not have the value. */
	public static final class HaveDifferentValue extends OnValue {
		public HaveDifferentValue(String fieldName, String value) {
			super(fieldName, value);
		}
	}

	private abstract static class OnFields extends FieldPredicate {
		private final Set<String> satisfyingFields;

		OnFields(Set<String> satisfyingFields) {
			this.satisfyingFields = satisfyingFields;
		}

		public Set<String> getSatisfyingFields() {
			return satisfyingFields;
		}
	}

	private abstract static class OnValue extends FieldPredicate {
		private final String fieldName;
		private final String value;

		OnValue(String fieldName, String value) {
			this.fieldName = fieldName;
			this.value = value;
		}

		public String getFieldName() {
			return fieldName;
		}

		public String getValue() {
			return value;
		}
	}

}
