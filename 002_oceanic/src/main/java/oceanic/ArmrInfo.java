/*
 * Holds a set of model names and a list of major.minor version pairs. The three-argument make
 * first drops the versions above an optional restriction limit, then hands the rest to the
 * two-argument make. toString renders such pairs as a comma-separated text.
 */
package oceanic;

import java.util.ArrayList;
import java.util.List;

public final class ArmrInfo {

    public static final String[] ALL_ARMR_RULE_TYPES = new String[]{"dns", "filesystem", "http", "library", "marshal", "patch", "process", "sanitization", "socket", "sql"};

    private final String[] models;

    private final int[][] versions;

    private ArmrInfo(String[] modelsArg, int[][] versionsArg) {
        this.models = modelsArg;
        this.versions = versionsArg;
    }

    public static ArmrInfo make(String[] modelsArg, int[][] versionsArg) {
        return new ArmrInfo(modelsArg, versionsArg);
    }

    /**
     * Keeps the order of versionsArg and drops only the versions that fail isBelowOrAtLimit; a
     * null restriction keeps every version.
     */
    public static ArmrInfo make(String[] modelsArg, int[][] versionsArg, int[] armrRestrictionMajMin) {

        List<int[]> allowedVersions = new ArrayList<>();
        for (int[] checkedVersion : versionsArg) {
            if (isBelowOrAtLimit(checkedVersion, armrRestrictionMajMin)) {
                allowedVersions.add(checkedVersion);
            }
        }

        return make(modelsArg, allowedVersions.toArray(new int[0][]));
    }

    /**
     * Example with limit {3,2}: {2,9} passes because its major is lower, {3,1} passes, {3,3} fails
     * on minor, and {4,0} fails on major; index 1 of either array is read only when the majors are
     * equal.
     */
    private static boolean isBelowOrAtLimit(int[] checkedVersion, int[] armrRestrictionMajMin) {
        if ((armrRestrictionMajMin != null)
                && (checkedVersion[0] >= armrRestrictionMajMin[0])
        ) {
            return (checkedVersion[0] == armrRestrictionMajMin[0]) && (checkedVersion[1] <= armrRestrictionMajMin[1]);
        }
        return true;
    }

    public String[] getModels() {
        return models;
    }

    public int[][] getVersions() {
        return versions;
    }

    /**
     * Example: {{1,0},{2,3}} gives "1.0,2.3"; an empty array gives an empty string; each inner
     * array needs at least two elements.
     */
    public static String toString(int[][] numericVersions) {
        StringBuilder strBuilder = new StringBuilder();
        String separator = "";
        for (int[] numericVersion : numericVersions) {
            strBuilder.append(separator).append(numericVersion[0]).append('.').append(numericVersion[1]);
            separator = ",";
        }
        return strBuilder.toString();
    }
}
