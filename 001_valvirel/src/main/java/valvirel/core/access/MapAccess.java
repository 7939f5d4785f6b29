/*
 * Forwards Map operations for Object-typed receivers, casting each one. newHashMap builds a
 * HashMap with the given initial capacity.
 */
package valvirel.core.access;

import java.util.HashMap;
import java.util.Map;

public class MapAccess extends Access {

  private static MapAccess access;

  public static void install(MapAccess access) {
    checkInstall(MapAccess.access, access);
    MapAccess.access = access;
  }

  public static MapAccess get() {
    return access;
  }

  // Methods
  public Object put(Object self, Object key, Object value) {
    // Unchecked cast: any key and value are accepted here, and put returns the previous value for
    // the key or null.
    return ((Map<Object, Object>) self).put(key, value);
  }

  public Object entrySetIterator(Object self) {
    return ((Map<?, ?>) self).entrySet().iterator();
  }

  public boolean isEmpty(Object self) {
    return ((Map<?, ?>) self).isEmpty();
  }

  /**
   * A negative initialCapacity makes the HashMap constructor throw IllegalArgumentException.
   */
  public Object newHashMap(int initialCapacity) {
    return new HashMap(initialCapacity);
  }

  public int size(Object self) {
    return ((Map<?, ?>) self).size();
  }

}
