package renlera.api;

public final class ArmrFloat implements ArmrObject {

	private final float value;

	public ArmrFloat(float value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrFloat && Float.compare(value, ((ArmrFloat) obj).value) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(value);
	}

	@Override
	public String toString() {
		return Float.toString(value);
	}
}
