/*
 * Pairs a property key and default with a type-specific text parser. Instances exist only as
 * anonymous subclasses built by the four static factories, because the constructor is private.
 * Each parser returns null for text it rejects, and callers such as FixedOptionKey decide whether
 * to substitute the default. The string-array parser hands non-empty text to Splitter, which walks
 * it once and cuts it on unescaped commas.
 */
package valvirel.core.agent.config;

import java.util.ArrayList;
import java.util.List;

abstract class OptionDefinition<T> {
    /**
     * Shared result for empty array text, and the type hint passed to List.toArray.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    public static OptionDefinition<String> string(String propertyKey, String defaultValue) {
        return new OptionDefinition<String>(propertyKey, "string", defaultValue) {
            @Override
            String parse(String text) {
                return text;
            }
        };
    }

    public static OptionDefinition<Integer> integer(String propertyKey, Integer defaultValue) {
        return new OptionDefinition<Integer>(propertyKey, "int", defaultValue) {
            @Override
            Integer parse(String text) {
                try {
                    // Integer.decode accepts a sign, "0x" or "#" hex and leading-zero octal; for
                    // example, "-0x1F" gives -31.
                    return Integer.decode(text);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        };
    }

    public static OptionDefinition<Boolean> bool(String propertyKey, Boolean defaultValue) {
        return new OptionDefinition<Boolean>(propertyKey, "boolean", defaultValue) {
            @Override
            Boolean parse(String text) {
                // Case-insensitive match on exactly two words; anything else, including " true"
                // with a leading space, gives null.
                return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)
                        ? Boolean.valueOf(text)
                        : null;
            }
        };
    }

    public static OptionDefinition<String[]> stringArray(String propertyKey, String[] defaultValue) {
        // Reports the type label "string", the same label plain string options use.
        return new OptionDefinition<String[]>(propertyKey, "string", defaultValue) {
            @Override
            String[] parse(String text) {
                // Only exactly empty text takes this shortcut; blank text such as "  " goes
                // through Splitter and still ends up empty, because blank pieces are dropped.
                if (text.isEmpty()) {
                    return EMPTY_STRING_ARRAY;
                } else {
                    return new Splitter(text).split();
                }
            }
        };
    }

    private final String propertyKey;
    private final T defaultValue;
    private final String typeLabel;

    private OptionDefinition(String propertyKey, String typeLabel, T defaultValue) {
        this.propertyKey = propertyKey;
        this.typeLabel = typeLabel;
        this.defaultValue = defaultValue;
    }

    public final String getShortKey() {
        return propertyKey;
    }

    T createDefaultValue() {
        return defaultValue;
    }

    final String getTypeLabel() {
        return typeLabel;
    }

    abstract T parse(String text);

    private static class Splitter {
        private final String target;
        private final List<String> result = new ArrayList<>();
        /**
         * Index where the next piece begins; each readNextValue call moves it past one comma or to
         * the end, so split terminates.
         */
        private int nextValueStart;

        private Splitter(String target) {
            this.target = target;
        }

        String[] split() {
            while (nextValueStart < target.length()) {
                readNextValue();
            }

            return result.toArray(EMPTY_STRING_ARRAY);
        }

        private void readNextValue() {
            StringBuilder builder = new StringBuilder();
            for (int i = nextValueStart; i < target.length(); ++i) {
                char ch = target.charAt(i);
                switch (ch) {
                    // A backslash before another backslash or a comma emits just that character,
                    // while before any other character both are kept, so "a\b" stays "a\b". A
                    // trailing lone backslash is kept and ends the piece.
                    case '\\':
                        ++i;
                        if (i == target.length()) {
                            builder.append('\\');
                            nextValueStart = i;
                            addValue(builder.toString());
                            return;
                        }
                        char escaped = target.charAt(i);
                        if (escaped != '\\' && escaped != ',') {
                            builder.append('\\');
                        }
                        builder.append(escaped);
                        break;
                    case ',':
                        addValue(builder.toString());
                        nextValueStart = i + 1;
                        return;
                    default:
                        builder.append(ch);
                }
            }

            nextValueStart = target.length();
            addValue(builder.toString());
        }

        private void addValue(String value) {
            String trimmed = value.trim();
            // Pieces are trimmed and dropped when blank, so ",,a," yields just ["a"].
            if (trimmed.length() > 0) {
                result.add(trimmed);
            }
        }
    }
}
