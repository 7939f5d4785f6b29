package renlera.api;

/**
 * A quoted string of the ARMR language; {@link #toString()} gives its unquoted text.
 */
public final class ArmrString implements ArmrObject {

	private final String value;

	public ArmrString(String value) {
		if (value == null) throw new IllegalArgumentException("string is null");
		this.value = value;
	}

	public ArmrBoolean isEmpty() {
		return ArmrBoolean.valueOf(value.isEmpty());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrString && value.equals(((ArmrString) obj).value);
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
