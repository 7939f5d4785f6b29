package renlera.java;

/**
 * A policy file does not follow the ARMR grammar; none of its apps is read.
 */
public class InvalidArmrSyntaxError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final String filePath;

	public InvalidArmrSyntaxError(String message, String filePath) {
		super(message);
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
