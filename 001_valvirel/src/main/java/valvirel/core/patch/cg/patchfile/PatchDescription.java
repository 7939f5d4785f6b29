package valvirel.core.patch.cg.patchfile;

/**
 * A class patch with the name it was delivered under (the patch archive's or the rapid patch's name).
 */
public final class PatchDescription {
	private final String name;
	private final ClassPatch patchBody;

	public PatchDescription(String name, ClassPatch patchBody) {
		this.name = name;
		this.patchBody = patchBody;
	}

	public String getName() {
		return name;
	}

	public ClassPatch getPatchBody() {
		return patchBody;
	}
}
