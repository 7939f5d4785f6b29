package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * <pre>
 * filesystem("name"):
 *   read("/etc/*", ...) | write("/tmp/*", ...) | traversal(absolute, relative)
 *   input(http)          # optional
 *   api(...)             # optional
 *   protect(...) | detect(...) | allow(...)
 * endfilesystem
 * </pre>
 */
public class ArmrFileSystemValidator extends ArmrRuleValidator<ArmrFileSystem> {

	public ArmrFileSystemValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrFileSystem> createBuilder() throws InvalidArmrRuleException {
		final String read = ArmrFileSystemConstants.READ_KEY.toString();
		final String write = ArmrFileSystemConstants.WRITE_KEY.toString();
		final String traversal = ArmrFileSystemConstants.TRAVERSAL_KEY.toString();
		final String declaration = takeOneOf(read, write, traversal);
		if (declaration == null) throw invalid("missing declaration, one of " + read + ", " + write + " or " + traversal);
		final ArmrList parameters = take(declaration);

		ArmrFileSystemOperation operation = null;
		ArmrList paths = ArmrList.EMPTY;
		boolean absolute = false;
		boolean relative = false;
		if (declaration.equals(traversal)) {
			for (ArmrObject kind : elements(parameters)) {
				if (ArmrFileSystemConstants.ABSOLUTE_KEY.equals(kind)) {
					absolute = true;
				} else if (ArmrFileSystemConstants.RELATIVE_KEY.equals(kind)) {
					relative = true;
				} else {
					throw invalid("traversal(...) takes absolute and/or relative, not " + kind);
				}
			}
			if (!absolute && !relative) throw invalid("traversal(...) takes absolute and/or relative");
		} else {
			operation = declaration.equals(read) ? ArmrFileSystemOperation.READ : ArmrFileSystemOperation.WRITE;
			paths = strings(declaration + " paths", parameters.size().intValue() == 1 ? parameters.get(0) : parameters);
			if (paths.size().intValue() == 0) throw invalid(declaration + "(...) takes at least one path");
		}

		final ArmrFileSystemOperation finalOperation = operation;
		final ArmrList finalPaths = paths;
		final boolean onAbsolute = absolute;
		final boolean onRelative = relative;
		final ArmrRuleBuilderImpl<ArmrFileSystem> builder = new ArmrRuleBuilderImpl<>(
				b -> new ArmrFileSystemImpl(b, finalOperation, finalPaths, onAbsolute, onRelative));
		if (declaration.equals(traversal)) {
			takeRequiredDataInputs(builder, declaration);
		} else {
			takeDataInputs(builder);
		}
		takeApiFilter(builder);
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		return builder;
	}

	static final class ArmrFileSystemImpl extends ArmrRuleImpl implements ArmrFileSystem {

		private final ArmrFileSystemOperation operation;
		private final ArmrList paths;
		private final boolean absolute;
		private final boolean relative;

		ArmrFileSystemImpl(ArmrRuleBuilderImpl<ArmrFileSystem> builder, ArmrFileSystemOperation operation, ArmrList paths,
				boolean absolute, boolean relative) {
			super(ArmrRuleType.FILESYSTEM, builder);
			this.operation = operation;
			this.paths = paths;
			this.absolute = absolute;
			this.relative = relative;
		}

		@Override
		public ArmrFileSystemOperation getOperation() {
			return operation;
		}

		@Override
		public ArmrList getPaths() {
			return paths;
		}

		@Override
		public ArmrBoolean onPathTraversalAbsolute() {
			return ArmrBoolean.valueOf(absolute);
		}

		@Override
		public ArmrBoolean onPathTraversalRelative() {
			return ArmrBoolean.valueOf(relative);
		}
	}
}
