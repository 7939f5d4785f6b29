package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;

/**
 * A code block: {@code code(language: java, imports: ["java.util.List"]): ... endcode}.
 */
public interface ArmrCode {

	ArmrConstant getLanguage();

	ArmrList getImports();

	ArmrString getSourceCode();
}
