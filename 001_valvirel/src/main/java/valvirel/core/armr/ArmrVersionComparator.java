/*
 * Sorts ArmrVersion values highest first: equal ones give 0, and 1 whenever o2 is greater or equal
 * to o1.
 */
package valvirel.core.armr;

import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.util.Comparator;

class ArmrVersionComparator implements Comparator<ArmrVersion> {

    @Override
    public int compare(ArmrVersion o1, ArmrVersion o2) {
        if (o1.equals(o2)) {
            return 0;
        }

        return ArmrPrimitives.toJavaBoolean(o2.greaterOrEqualThan(o1)) ? 1 : -1;
    }
}
