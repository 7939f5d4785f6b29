package renlera.api.filesystem;

public enum ArmrFileSystemOperation {
	READ,
	WRITE;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
