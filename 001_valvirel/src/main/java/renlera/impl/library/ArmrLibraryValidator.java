package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrRuleBuilderImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * <pre>
 * library("name"):
 *   load("libfoo.so", ...)
 *   protect(...) | detect(...) | allow(...)
 * endlibrary
 * </pre>
 */
public class ArmrLibraryValidator extends ArmrRuleValidator<ArmrLibrary> {

	public ArmrLibraryValidator(ArmrVersion version, Map<String, ArmrList> symbolTable) {
		super(version, symbolTable);
	}

	@Override
	protected ArmrRuleBuilderImpl<ArmrLibrary> createBuilder() throws InvalidArmrRuleException {
		final ArmrList libraries = strings("load", require("load"));
		if (libraries.size().intValue() == 0) throw invalid("load(...) takes at least one library");

		final ArmrRuleBuilderImpl<ArmrLibrary> builder = new ArmrRuleBuilderImpl<>(b -> new ArmrLibraryImpl(b, libraries));
		takeAction(builder, ArmrActionType.PROTECT, ArmrActionType.DETECT, ArmrActionType.ALLOW);
		return builder;
	}

	static final class ArmrLibraryImpl extends ArmrRuleImpl implements ArmrLibrary {

		private final ArmrList libraries;

		ArmrLibraryImpl(ArmrRuleBuilderImpl<ArmrLibrary> builder, ArmrList libraries) {
			super(ArmrRuleType.LIBRARY, builder);
			this.libraries = libraries;
		}

		@Override
		public ArmrList getLibraryList() {
			return libraries;
		}
	}
}
