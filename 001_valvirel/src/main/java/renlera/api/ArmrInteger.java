package renlera.api;

public final class ArmrInteger implements ArmrObject, Comparable<ArmrInteger> {

	private final int value;

	public ArmrInteger(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public ArmrBoolean isGreaterThan(ArmrInteger other) {
		return ArmrBoolean.valueOf(value > other.value);
	}

	@Override
	public int compareTo(ArmrInteger other) {
		return Integer.compare(value, other.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArmrInteger && value == ((ArmrInteger) obj).value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
