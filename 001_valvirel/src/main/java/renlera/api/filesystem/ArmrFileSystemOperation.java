package renlera.api.filesystem;

public enum ArmrFileSystemOperation {
	READ,
	WRITE,
	NOOP;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
