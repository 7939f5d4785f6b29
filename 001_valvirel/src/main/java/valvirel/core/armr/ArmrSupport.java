/*
 * Converts Java values to ARMR objects and provides a shared empty metadata instance.
 */
package valvirel.core.armr;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMetadataBuilder;

import java.util.List;

public final class ArmrSupport {
	public static final ArmrMetadata EMPTY_METADATA = new ArmrMetadataBuilder().createArmrObject();

	private ArmrSupport() {
	}

	/**
	 * Null or empty input returns the shared ArmrList.EMPTY. Otherwise each string is wrapped in
	 * order, so ["a","b"] becomes a two-element ARMR list.
	 */
	public static ArmrList listOfStringsToArmrListOfArmrStrings(List<String> list) {
		if(list == null || list.size() == 0) {
			return ArmrList.EMPTY;
		}

		ArmrObject[] array = new ArmrObject[list.size()];

		for(int i=0; i<list.size(); i++) {
			array[i] = ArmrPrimitives.newArmrString(list.get(i));
		}

		return ArmrPrimitives.newArmrList(array);
	}
}
