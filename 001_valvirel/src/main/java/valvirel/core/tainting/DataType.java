/*
 * Identifies which of the three string classes an object is, and each constant prints as its fully
 * qualified class name.
 */
package valvirel.core.tainting;

enum DataType {
    STRING("java.lang.String"),
    STRINGBUILDER("java.lang.StringBuilder"),
    STRINGBUFFER("java.lang.StringBuffer");

    private final String typeName;

    private DataType(String mClass) {
        this.typeName = mClass;
    }

    @Override
    public String toString() {
        return this.typeName;
    }

    /**
     * Matches the exact runtime class by identity against TaintClasses and returns null for any
     * other CharSequence. A null argument throws NullPointerException from getClass.
     */
    public static DataType getType(CharSequence cs) {
        Class cls = cs.getClass();
        if (cls == TaintClasses.STRING_CLASS) {
            return STRING;
        } else if (cls == TaintClasses.STRING_BUILDER_CLASS) {
            return STRINGBUILDER;
        } else if (cls == TaintClasses.STRING_BUFFER_CLASS) {
            return STRINGBUFFER;
        } else {
            return null;
        }
    }
}
