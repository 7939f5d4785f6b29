package renlera.api.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.apiprotect.ArmrApiFilterRule;
import renlera.api.core.ArmrDataInputsRule;

/**
 * {@code filesystem("name"): read("/etc/*") | write("/tmp/*") | traversal(absolute, relative) ... endfilesystem}
 */
public interface ArmrFileSystem extends ArmrDataInputsRule, ArmrApiFilterRule {

	/** @return the operation of a read or write rule, null for a traversal rule */
	ArmrFileSystemOperation getOperation();

	ArmrList getPaths();

	ArmrBoolean onPathTraversalAbsolute();

	ArmrBoolean onPathTraversalRelative();
}
