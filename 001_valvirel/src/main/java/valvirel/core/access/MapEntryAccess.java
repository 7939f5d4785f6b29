/*
 * Reads the key and value of a Map.Entry passed as Object; a non-entry argument throws
 * ClassCastException.
 */
package valvirel.core.access;

import java.util.Map;

public class MapEntryAccess extends Access {

  private static MapEntryAccess access;

  public static void install(MapEntryAccess access) {
    checkInstall(MapEntryAccess.access, access);
    MapEntryAccess.access = access;
  }

  public static MapEntryAccess get() {
    return access;
  }

  // Methods
  public Object getKey(Object self) {
    return ((Map.Entry) self).getKey();
  }

  public Object getValue(Object self) {
    return ((Map.Entry) self).getValue();
  }

}
