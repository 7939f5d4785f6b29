/*
 * Lists the character-sequence classes that carry taint: String, StringBuilder and StringBuffer,
 * plus java.lang.AbstractStringBuilder when the runtime provides it.
 */
package valvirel.core.tainting;

import java.util.ArrayList;

public final class TaintClasses {

    static final Class<?> STRING_BUILDER_CLASS = StringBuilder.class;

    static final Class<?> STRING_BUFFER_CLASS = StringBuffer.class;

    static final Class<?> STRING_CLASS = String.class;

    public static Class<?>[] getTaintedCharSequenceClasses() {
        ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
        classes.add(STRING_CLASS);
        classes.add(STRING_BUILDER_CLASS);
        classes.add(STRING_BUFFER_CLASS);
        try {
            // Looked up by name through the bootstrap loader without initializing it; if it is
            // absent, the result simply has three entries.
            Class<?> abstractStringBuilderClass = Class.forName("java.lang.AbstractStringBuilder", false, null);
            classes.add(abstractStringBuilderClass);
        } catch (ClassNotFoundException e) {
            // Ignore
        }
        return classes.toArray(new Class<?>[0]);
    }
}
