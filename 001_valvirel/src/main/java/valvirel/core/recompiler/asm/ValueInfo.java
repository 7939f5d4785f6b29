package valvirel.core.recompiler.asm;

/**
 * The kind of a value held in a primitive slot, for values that are kept apart from their object reference
 * (the ordinal is stored in the slot of an object value).
 */
public enum ValueInfo {
    VOID,
    BOOLEAN,
    CHAR,
    BYTE,
    SHORT,
    INT,
    FLOAT,
    LONG,
    DOUBLE,
    OBJECT,
    ERROR,
    SKIP;

    /** The class of every {@code ValueInfo} marker, to tell a marker from a value. */
    public static final Class<ValueInfo> TYPE = ValueInfo.class;
}
