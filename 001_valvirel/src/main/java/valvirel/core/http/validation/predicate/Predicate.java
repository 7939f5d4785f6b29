package valvirel.core.http.validation.predicate;

/**
 * A named test of input data; the name is what the validation events report.
 *
 * @param <T> type of the data tested
 */
public abstract class Predicate<T> {

	private final String description;

	protected Predicate(final String description) {
		this.description = description;
	}

	/**
	 * @param data data to test
	 * @return true if the data passes the test
	 */
	public abstract boolean accepts(T data);

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description;
	}
}
