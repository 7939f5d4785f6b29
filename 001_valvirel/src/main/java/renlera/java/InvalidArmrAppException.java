package renlera.java;

/**
 * An app of a policy is invalid (an invalid rule, a missing declaration...); the reader adds the file it is in.
 */
public class InvalidArmrAppException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String filePath;

	public InvalidArmrAppException(String message) {
		this(message, null, "");
	}

	public InvalidArmrAppException(String message, Throwable cause) {
		this(message, cause, "");
	}

	public InvalidArmrAppException(String message, Throwable cause, String filePath) {
		super(message, cause);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
