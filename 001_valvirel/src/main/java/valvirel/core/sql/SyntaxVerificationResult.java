package valvirel.core.sql;

/** Outcome of a lexical verification performed by {@link SQLSyntaxVerifier}. */
public enum SyntaxVerificationResult {

	/** The statement was verified as valid. This is a safe result. */
	VALID(true),

	/** The statement has an invalid lexical structure. This is a safe
	 * result. */
	LEXICAL_ERROR(true),

	/** A token of the statement extends beyond the end of the string. This is
	 * an unsafe result. */
	SYNTAX_OVERFLOW(false),

	/** A token of the statement is closed with the help of a parameter. This
	 * is an unsafe result. */
	SYNTAX_UNDERFLOW(false);

	/**
	 * Set once per constant: true for VALID and LEXICAL_ERROR, false for SYNTAX_OVERFLOW and
	 * SYNTAX_UNDERFLOW, and returned as is by isSafe.
	 */
	private final boolean safe;

	private SyntaxVerificationResult(boolean safe) {
		this.safe = safe;
	}

	/** Returns whether this result is considered safe. */
	public final boolean isSafe() {
		return safe;
	}
}
