package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe equality and hashing helpers.
 */
public final class ObjectsUtils {

    private ObjectsUtils() {
    }

    public static boolean equals(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(final Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * @return whether both collections hold the same elements, the same number of times each, in any order
     */
    public static boolean equalInAnyOrder(final Collection<?> a, final Collection<?> b) {
        if (a.size() != b.size()) {
            return false;
        }
        final List<Object> remaining = new ArrayList<Object>(b);
        for (final Object element : a) {
            if (!remaining.remove(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a hash of the elements that does not depend on their order
     */
    public static int hashInAnyOrder(final Collection<?> values) {
        int hash = 0;
        for (final Object value : values) {
            hash += value == null ? 0 : value.hashCode();
        }
        return hash;
    }
}
