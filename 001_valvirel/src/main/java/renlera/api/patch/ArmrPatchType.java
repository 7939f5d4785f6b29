package renlera.api.patch;

/**
 * Where a patch is applied within its function; the location declaration of a patch rule has this name, e.g.
 * {@code entry()}, {@code callsite("com/example/Foo.bar(I)V")}, {@code read("com/example/Foo.field")},
 * {@code error("java/lang/Exception")} or {@code line(42)}.
 */
public enum ArmrPatchType {
	ENTRY,
	EXIT,
	CALL,
	CALLSITE,
	CALLRETURN,
	READ,
	READSITE,
	READRETURN,
	WRITE,
	WRITESITE,
	WRITERETURN,
	ERROR,
	INSTRUCTION,
	LINE;

	/** @return the patch type of that name, or null */
	public static ArmrPatchType fromName(String name) {
		for (ArmrPatchType type : values()) {
			if (type.toString().equals(name)) return type;
		}
		return null;
	}

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}
