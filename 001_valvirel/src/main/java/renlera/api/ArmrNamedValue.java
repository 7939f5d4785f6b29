package renlera.api;

/**
 * A {@code name: value} pair of the ARMR language.
 */
public final class ArmrNamedValue implements ArmrObject {

	private final ArmrConstant name;
	private final ArmrObject value;

	public ArmrNamedValue(ArmrConstant name, ArmrObject value) {
		this.name = name;
		this.value = value;
	}

	public ArmrConstant getName() {
		return name;
	}

	public ArmrObject getArmrObject() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ArmrNamedValue)) return false;
		final ArmrNamedValue that = (ArmrNamedValue) obj;
		return name.equals(that.name) && java.util.Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + java.util.Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
