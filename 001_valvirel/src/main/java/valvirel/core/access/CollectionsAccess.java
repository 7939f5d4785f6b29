/*
 * Wraps a few Collections helpers for Object-typed callers. emptyEnumeration calls
 * Collections.emptyEnumeration through a descriptor handle when the runtime resolves it. Otherwise
 * it returns a local stateless enumeration.
 */
package valvirel.core.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.NoSuchElementException;

import valvirel.core.utils.MethodAccess;

public class CollectionsAccess extends Access {

  private static CollectionsAccess access;

  public static void install(CollectionsAccess access) {
    checkInstall(CollectionsAccess.access, access);
    CollectionsAccess.access = access;
  }

  public static CollectionsAccess get() {
    return access;
  }

  // Methods
  public Object unmodifiableMap(Object mapObject) {
    Map<?, ?> map = (Map<?, ?>) mapObject;
    return Collections.unmodifiableMap(map);
  }

  /**
   * Arrays.asList is a view of a, so the enumeration reads the array lazily; a null array throws
   * NullPointerException.
   */
  public Enumeration enumerationFromArray(Object[] a) {
    return Collections.enumeration(Arrays.asList(a));
  }

  /**
   * Static handle looked up by descriptor; its isSupported result decides which branch
   * emptyEnumeration takes.
   */
  private static final MethodAccess<Enumeration<?>> COLLECTIONS_EMPTY_ENUMERATION =
      new MethodAccess<>("java/util/Collections.emptyEnumeration()Ljava/util/Enumeration;");

  /**
   * Fallback with no elements; one shared instance is enough because it holds no state.
   */
  static class EmptyEnumeration<E> implements Enumeration<E> {
    static final EmptyEnumeration<Object> EMPTY_ENUMERATION = new EmptyEnumeration<>();

    @Override
    public boolean hasMoreElements() {
      return false;
    }

    @Override
    public E nextElement() {
      throw new NoSuchElementException();
    }
  }

  public Enumeration emptyEnumeration() {
    if (COLLECTIONS_EMPTY_ENUMERATION.isSupported()) {
      // The receiver is null because the target method is static.
      return COLLECTIONS_EMPTY_ENUMERATION.invoke(null);
    }
    return EmptyEnumeration.EMPTY_ENUMERATION;
  }

}
