package valvirel.core.tainting;

/**
 * Read-only view of the taint marks, as the protection backends query it: whether data
 * reaching a sink carries a mark, and the {@link TaintData} per character (or byte) if so.
 */
public interface TaintInformationService {

    boolean isTaintingEnabled();

    TaintData[] getTaintData(String s);

    TaintData[] getTaintData(byte[] b);

    TaintData[] getTaintData(char[] c);

    TaintData[] getTaintData(StringBuffer b);

    TaintData[] getTaintData(StringBuilder b);

    boolean isTainted(String s);

    boolean isNotTainted(String s);

    boolean isTainted(byte[] b);

    boolean isNotTainted(byte[] b);

    boolean isTainted(char[] c);

    boolean isNotTainted(char[] c);

    boolean isTainted(StringBuffer b);

    boolean isNotTainted(StringBuffer b);

    boolean isTainted(StringBuilder b);

    boolean isNotTainted(StringBuilder b);
}
