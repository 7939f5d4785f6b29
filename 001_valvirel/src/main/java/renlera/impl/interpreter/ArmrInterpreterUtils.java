package renlera.impl.interpreter;

import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrObjectIterator;

import static renlera.java.ArmrPrimitives.toJavaBoolean;

/**
 * Looks values up in parsed ARMR values.
 */
public final class ArmrInterpreterUtils {

	private ArmrInterpreterUtils() {
	}

	/** @return the object if it is a string, else the first string of the list (searched in order, depth first), or null */
	public static ArmrString findFirstArmrString(ArmrObject object) {
		return findFirst(object, ArmrString.class);
	}

	/** @return the object if it is an integer, else the first integer of the list (depth first), or null */
	public static ArmrInteger findFirstArmrInteger(ArmrObject object) {
		return findFirst(object, ArmrInteger.class);
	}

	/** @return the value named {@code name} in the list, or null */
	public static ArmrObject findArmrNamedValue(ArmrConstant name, ArmrList list) {
		final ArmrObjectIterator iterator = list.getObjectIterator();
		while (toJavaBoolean(iterator.hasNext())) {
			final ArmrObject next = iterator.next();
			if (next instanceof ArmrNamedValue && ((ArmrNamedValue) next).getName().equals(name)) {
				return ((ArmrNamedValue) next).getArmrObject();
			}
		}
		return null;
	}

	private static <T extends ArmrObject> T findFirst(ArmrObject object, Class<T> type) {
		if (type.isInstance(object)) {
			return type.cast(object);
		}
		if (object instanceof ArmrNamedValue) {
			return findFirst(((ArmrNamedValue) object).getArmrObject(), type);
		}
		if (object instanceof ArmrList) {
			final ArmrObjectIterator iterator = ((ArmrList) object).getObjectIterator();
			while (toJavaBoolean(iterator.hasNext())) {
				final T found = findFirst(iterator.next(), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
