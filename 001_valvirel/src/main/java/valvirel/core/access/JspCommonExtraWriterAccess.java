/*
 * Calls the byte-array write method of a server JspCommonExtraWriter class through a descriptor
 * handle. The class needs no compile-time type here.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class JspCommonExtraWriterAccess extends Access {

  private static JspCommonExtraWriterAccess access;

  public static void install(JspCommonExtraWriterAccess access) {
    checkInstall(JspCommonExtraWriterAccess.access, access);
    JspCommonExtraWriterAccess.access = access;
  }

  public static JspCommonExtraWriterAccess get() {
    return access;
  }

  // Methods
  final MegamorphicMethod write = new MegamorphicMethod("com/evermind/server/http/" +
      "JspCommonExtraWriter.write([B)V");
  /**
   * The cast to Object keeps the byte array as one argument instead of letting the varargs call
   * spread it into the argument list.
   */
  public void write(Object output, byte[] bytes) { write.invoke(output, (Object) bytes); }

}
