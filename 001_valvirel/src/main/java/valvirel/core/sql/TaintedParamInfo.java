/*
 * Pairs a parameter string with its taint data. Both are stored and returned exactly as given,
 * without copying the array.
 */
package valvirel.core.sql;

import valvirel.core.tainting.TaintData;

public class TaintedParamInfo {
    private final String taintedParam;
    private final TaintData[] taintData;

    public TaintedParamInfo(String taintedParam, TaintData[] taintData) {
        this.taintedParam = taintedParam;
        this.taintData = taintData;
    }

    public String getTaintedParam() {
        return taintedParam;
    }

    public TaintData[] getTaintData() {
        return taintData;
    }
}
