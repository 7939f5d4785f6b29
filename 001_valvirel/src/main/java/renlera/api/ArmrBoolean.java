package renlera.api;

/**
 * The two booleans of the ARMR language; there are no other instances, so they compare with {@code ==}.
 */
public final class ArmrBoolean implements ArmrObject {

	public static final ArmrBoolean TRUE = new ArmrBoolean(true);
	public static final ArmrBoolean FALSE = new ArmrBoolean(false);

	private final boolean value;

	private ArmrBoolean(boolean value) {
		this.value = value;
	}

	public static ArmrBoolean valueOf(boolean value) {
		return value ? TRUE : FALSE;
	}

	@Override
	public String toString() {
		return Boolean.toString(value);
	}
}
