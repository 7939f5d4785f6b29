/*
 * Forwards Iterator hasNext and next calls for Object-typed receivers; next throws
 * NoSuchElementException once the iterator is exhausted.
 */
package valvirel.core.access;

import java.util.Iterator;

public class IteratorAccess extends Access {

  private static IteratorAccess access;

  public static void install(IteratorAccess access) {
    checkInstall(IteratorAccess.access, access);
    IteratorAccess.access = access;
  }

  public static IteratorAccess get() {
    return access;
  }

  // Methods
  public boolean hasNext(Object iterator) {
    return ((Iterator<?>) iterator).hasNext();
  }

  public Object next(Object iterator) {
    return ((Iterator<?>) iterator).next();
  }

}
