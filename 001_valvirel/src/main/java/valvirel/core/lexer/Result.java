/*
 * Outcome of lexing a value. The shared constants PASS and INCOMPLETE carry no data, and the
 * static factories build results around a DataWrapper whose start..end span holds the lexed text.
 * Callers read isSyntaxMutation, isModified, getLexedData and getTaintData; the data-less
 * constants return null from the last two.
 */
package valvirel.core.lexer;

import valvirel.core.logging.Log;
import valvirel.core.logging.LogCategory;
import valvirel.core.logging.LogLevel;
import valvirel.core.tainting.TaintData;

public class Result {

	private static final LogCategory LOG_CATEGORY = LogCategory.XSS;

	private enum ResultType {
		PASS,
		INCOMPLETE,
		MODIFIED,
		SYNTAX_MUTATION,
		PARCIALLY_COMPLETED,
		NO_LONGER_MUTATION;
	}
	
	public final static Result PASS =  new Result(ResultType.PASS){
		@Override
		public String toString() {
			return "PASS";
		}
	};
	public final static Result INCOMPLETE = new Result(ResultType.INCOMPLETE){
		@Override
		public String toString() {
			return "INCOMPLETE";
		}
	};
	
	private final ResultType resultType;
	private final boolean syntaxMutation;
	private final DataWrapper data;

	/**
	 * Works only during class initialization: each constant is built while its own field is still
	 * null, and once both are set any further call throws, so these two are the only data-less
	 * instances.
	 */
	private Result(final ResultType code) {
		if (PASS != null && INCOMPLETE != null) {
			throw new IllegalStateException("Already initialized!");
		}
		this.resultType = code;
		this.syntaxMutation = false;
		this.data = null;
	}

	private Result(final ResultType code, final boolean syntaxMutation, final DataWrapper data) {
		this.resultType = code;
		this.syntaxMutation = syntaxMutation;
		this.data = data;
	}

	public final boolean isSyntaxMutation() {
		return syntaxMutation;
	}

	public final boolean isModified() {
		// True for every result with data except syntax mutations, so partially completed,
		// modified and no-longer-mutation results all count.
		return this.data != null && syntaxMutation == false;
	}

	public String getLexedData() {
		if (this.data != null) {
			return this.data.getLexedData();
		}
		return null;
	}

	public TaintData[] getTaintData() {
		if (this.data == null) {
			return null;
		}
		return this.data.getTaintData();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder().append(resultType).append('[');
		sb.append(this.data == null ? "null" : this.data.toString(this.data.offset, this.data.end)).append(']');
		if (this.data != null) {
			sb.append(" ").append(this.data.debugString());
		}
		return sb.toString();
	}

	/**
	 * Cloning lets offset mark the mutation point without moving the caller's cursor; the logged
	 * Throwable records a stack trace along with the wrapper state.
	 */
	public static Result syntaxMutation(final Log log, final DataWrapper data, final int offset) {
		final DataWrapper clone = data.clone();
		clone.offset = offset;
		log.log(LogLevel.DEBUG, LOG_CATEGORY, "Syntax mutation found");
        log.log(LogLevel.DEBUG, LOG_CATEGORY, new Throwable(data.debugString()));
		return new Result(ResultType.SYNTAX_MUTATION, true, clone);
	}

	static Result getPartialCompleted(final DataWrapper data, final int start, final int offset){
		final DataWrapper clone = data.clone();
		// The clone's span becomes start..offset, with the cursor reset to start.
		clone.setBounds(start, offset, start);
		return new Result(ResultType.PARCIALLY_COMPLETED, false, clone);
	}

	static Result makeModified(final DataWrapper data) {
		// Unlike the other factories, this changes the given wrapper in place: start 2, offset 9,
		// end 15 becomes start 2, end 9, offset 2.
		data.setBounds(data.start, data.offset, data.start);
		return new Result(ResultType.MODIFIED, false, data);
	}
	
	public static Result makeNotMutationWithClonedData(final Result result) {
		// Shares the given result's wrapper rather than copying it, and drops the syntax-mutation
		// flag.
		return new Result(ResultType.NO_LONGER_MUTATION, false, result.data);
	}

}
