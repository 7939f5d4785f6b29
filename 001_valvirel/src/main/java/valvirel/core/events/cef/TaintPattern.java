/*
 * Turns the taint data of a call's arguments into a short string with one character per argument.
 * For example, "H_D" stands for an argument from an HTTP servlet, an untainted argument and an
 * argument from a database.
 */
package valvirel.core.events.cef;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

public class TaintPattern {
    private static final char NOT_TAINTED = '_';

    /**
     * A source not handled in the switch falls through to the IllegalArgumentException, and a null
     * source throws NullPointerException at the switch.
     */
    static final char mapTaintSource(TaintSource taintSource) {
        switch (taintSource) {
            case BUILT_IN_SELF_TEST: return '?';
            case DATABASE: return 'D';
            case HTTP_COOKIE: return 'C';
            case HTTP_SERVLET: return 'H';
            case JAVA_DESERIALIZATION: return 'J';
            case XML_DESERIALIZATION: return 'X';
            case UNIT_TEST: return 'U';
        }
        throw new IllegalArgumentException();
    }

    public static String map(TaintData[] taintDataForArgs,int maxLength) {
        if (taintDataForArgs == null || taintDataForArgs.length == 0) {
            return "";
        }

        // Cuts the result to maxLength, so three arguments with maxLength 2 give two characters; a
        // negative maxLength makes the array allocation throw.
        int length = Math.min(maxLength,taintDataForArgs.length);
        char[] arr = new char[length];
        for (int i=0; i<length; i++) {
            if (taintDataForArgs[i] == null) {
                arr[i] = NOT_TAINTED;
            } else {
                arr[i] = mapTaintSource(taintDataForArgs[i].source);
            }
        }
        return new String(arr);
    }
}
