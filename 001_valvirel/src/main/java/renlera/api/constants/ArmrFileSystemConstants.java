package renlera.api.constants;

import renlera.api.ArmrConstant;

/** Names of the filesystem rule. */
public final class ArmrFileSystemConstants {

	private ArmrFileSystemConstants() {
	}

	public static final ArmrConstant READ_KEY = new ArmrConstant("read");
	public static final ArmrConstant WRITE_KEY = new ArmrConstant("write");
	public static final ArmrConstant TRAVERSAL_KEY = new ArmrConstant("traversal");
	public static final ArmrConstant ABSOLUTE_KEY = new ArmrConstant("absolute");
	public static final ArmrConstant RELATIVE_KEY = new ArmrConstant("relative");
}
