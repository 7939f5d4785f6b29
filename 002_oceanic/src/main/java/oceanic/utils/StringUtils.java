package oceanic.utils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** The trimmed, non-empty items of a comma separated list; an empty list for {@code null}. */
    public static List<String> csvToList(String csv) {
        List<String> items = new ArrayList<>();
        if (csv == null) {
            return items;
        }
        for (String item : csv.split(",")) {
            if (!isBlank(item)) {
                items.add(item.trim());
            }
        }
        return items;
    }

    /** {@code true} when the value holds a character that would need escaping inside a JSON string. */
    public static boolean isNotSafeValueForJSON(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\' || c < ' ') {
                return true;
            }
        }
        return false;
    }

    /** The parts joined by the separator; a null part is joined as an empty text. */
    public static String join(String[] parts, String separator) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            joined.append(i == 0 ? "" : separator).append(parts[i] == null ? "" : parts[i]);
        }
        return joined.toString();
    }
}
