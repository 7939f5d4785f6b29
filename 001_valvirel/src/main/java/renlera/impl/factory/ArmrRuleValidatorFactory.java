package renlera.impl.factory;

import renlera.api.ArmrList;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.impl.core.ArmrRuleValidator;
import renlera.impl.dns.ArmrDnsValidator;
import renlera.impl.filesystem.ArmrFileSystemValidator;
import renlera.impl.http.ArmrHttpValidator;
import renlera.impl.library.ArmrLibraryValidator;
import renlera.impl.marshal.ArmrMarshalValidator;
import renlera.impl.patch.ArmrPatchValidator;
import renlera.impl.process.ArmrProcessValidator;
import renlera.impl.rapidpatch.RapidPatchValidator;
import renlera.impl.sanitization.ArmrSanitizationValidator;
import renlera.impl.socket.ArmrSocketValidator;
import renlera.impl.sql.ArmrSqlValidator;
import renlera.java.parser.ArmrSymbolTable;

public final class ArmrRuleValidatorFactory {

	private ArmrRuleValidatorFactory() {
	}

	/**
	 * @param version the ARMR version the rule's app requires
	 * @param symbolTable the rule's declarations, its own first
	 * @return the validator of the rule's type (those of oceanic.ArmrInfo.ALL_ARMR_RULE_TYPES and rapidpatch), or
	 *         null for a rule type this agent does not know, which is then left out of the app
	 */
	public static ArmrRuleValidator<?> createRuleValidator(ArmrVersion version, ArmrSymbolTable<String, ArmrList> symbolTable) {
		final ArmrRuleType type = ArmrRuleType.fromName(symbolTable.keySet().iterator().next());
		if (type == null) {
			return null;
		}
		switch (type) {
			case DNS:
				return new ArmrDnsValidator(version, symbolTable);
			case FILESYSTEM:
				return new ArmrFileSystemValidator(version, symbolTable);
			case HTTP:
				return new ArmrHttpValidator(version, symbolTable);
			case LIBRARY:
				return new ArmrLibraryValidator(version, symbolTable);
			case MARSHAL:
				return new ArmrMarshalValidator(version, symbolTable);
			case PATCH:
				return new ArmrPatchValidator(version, symbolTable);
			case PROCESS:
				return new ArmrProcessValidator(version, symbolTable);
			case RAPIDPATCH:
				return new RapidPatchValidator(version, symbolTable);
			case SANITIZATION:
				return new ArmrSanitizationValidator(version, symbolTable);
			case SOCKET:
				return new ArmrSocketValidator(version, symbolTable);
			case SQL:
				return new ArmrSqlValidator(version, symbolTable);
			default:
				return null;
		}
	}
}
