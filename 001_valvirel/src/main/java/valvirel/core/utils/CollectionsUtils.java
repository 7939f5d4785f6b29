package valvirel.core.utils;

import java.util.Collections;
import java.util.Iterator;

/**
 * Collection helpers.
 */
public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    public static <T> Iterator<T> emptyIterator() {
        return Collections.emptyIterator();
    }
}
