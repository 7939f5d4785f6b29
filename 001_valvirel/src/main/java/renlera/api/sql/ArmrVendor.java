package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;

/**
 * {@code vendor(mysql, options: ["ansiquotes"])}; {@code vendor(any)} matches every database.
 */
public interface ArmrVendor {

	ArmrConstant getName();

	ArmrList getOptions();
}
