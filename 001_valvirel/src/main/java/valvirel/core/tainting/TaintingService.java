/*
 * Combines TaintSwitch and TaintInformationService with operations that create tainted strings and
 * set, update or clear TaintData on strings, char and byte arrays, StringBuilders and
 * StringBuffers. Overloads taking a single TaintData apply it across a from..to range; the others
 * take a TaintData array.
 */
package valvirel.core.tainting;

public interface TaintingService extends TaintSwitch, TaintInformationService {

    String newTaintedString(String string, TaintData[] taintData);

    String newTaintedString(char[] chars, TaintData[] taintData);

    String newTaintedString(char[] chars, int to, int offset, TaintData[] taintData);

    String toTaintedString(char[] chars, int to, int offset);

    /**
     * TainterImpl builds every tainted string it returns through this single-TaintData overload.
     */
    String newTaintedString(String taintedValue, TaintData source);

    void clearTaintData(String string);

    @Deprecated
    void setTaintDataDeprecated(String string, TaintData[] taintData);

    void setTaintData(byte[] bytes, TaintData[] taintData);

    void setTaintData(byte[] bytes, int from, int to, TaintData taintData);

    void updateTaintData(byte[] bytes, int from, TaintData[] taintData, int toOffset, int offset);

    void setTaintData(char[] chars, TaintData[] taintData);

    void setTaintData(char[] chars, int from, int to, TaintData taintData);

    void updateTaintData(char[] chars, int from, TaintData[] taintData, int toOffset, int offset);

    void setTaintData(StringBuilder stringBuilder, TaintData[] taintData);

    void updateTaintData(StringBuilder stringBuilder, TaintData[] oldTaintData, TaintData[] newTaintData);

    void setTaintData(StringBuffer stringBuffer, TaintData[] taintData);

    void updateTaintData(StringBuffer stringBuffer, TaintData[] oldTaintData, TaintData[] newTaintData);

    int maxTaintDataLength();

    TaintCapabilities getTaintCapabilities();
}
