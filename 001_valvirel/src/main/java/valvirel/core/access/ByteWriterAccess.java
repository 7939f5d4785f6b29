/*
 * Calls a servlet JSP ByteWriter class through MegamorphicMethod handles built from the class
 * name, the method name and a JVM descriptor. The class is never named as a type here, and every
 * receiver is passed as Object.
 */
package valvirel.core.access;

import valvirel.core.utils.MegamorphicMethod;

public class ByteWriterAccess extends Access {

  private static ByteWriterAccess access;

  public static void install(ByteWriterAccess access) {
    checkInstall(ByteWriterAccess.access, access);
    ByteWriterAccess.access = access;
  }

  public static ByteWriterAccess get() {
    return access;
  }

  // Methods
  final MegamorphicMethod setInitCharacterEncoding =
      new MegamorphicMethod(
          "weblogic/servlet/jsp/ByteWriter.setInitCharacterEncoding(Ljava/lang/String;Z)V");
  public void setInitCharacterEncoding(
      Object byteWriter, String encoding, boolean encoding_definedByJspAttribute) {
    setInitCharacterEncoding.invoke(
        byteWriter, encoding, encoding_definedByJspAttribute);
  }

  /**
   * The descriptor ([BLjava/lang/String;)V picks the write overload that takes a byte array and a
   * String and returns void.
   */
  final MegamorphicMethod writeBytes =
      new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V");
  public void write(Object byteWriter, byte[] bytes, String encoding) {
    writeBytes.invoke(byteWriter, bytes, encoding);
  }

  final MegamorphicMethod writeBuffer =
      new MegamorphicMethod("weblogic/servlet/jsp/ByteWriter.write" +
          "(Ljava/nio/ByteBuffer;Ljava/lang/String;)V");
  /**
   * Overload resolution picks this method whenever buf's static type is not byte[], and it
   * forwards to the ByteBuffer-typed write descriptor.
   */
  public void write(Object byteWriter, Object buf, String encoding) {
    writeBuffer.invoke(byteWriter, buf, encoding);
  }

}
