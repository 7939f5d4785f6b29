package renlera.api;

/**
 * A bare word of the ARMR language, such as {@code protect} or {@code successful-attempt}.
 */
public final class ArmrConstant implements ArmrObject {

	private final String value;

	public ArmrConstant(String value) {
		if (value == null) throw new IllegalArgumentException("constant is null");
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrConstant && value.equals(((ArmrConstant) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
