/*
 * Forwards ByteBuffer operations from Object-typed arguments, casting each one, so callers need no
 * compile-time buffer type. A ClassCastException is thrown for anything that is not a ByteBuffer.
 */
package valvirel.core.access;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferAccess extends Access {

  /**
   * Stays null until install runs, so get returns null before that.
   */
  private static ByteBufferAccess access;

  public static void install(ByteBufferAccess access) {
    checkInstall(ByteBufferAccess.access, access);
    ByteBufferAccess.access = access;
  }

  public static ByteBufferAccess get() {
    return access;
  }

  // Methods
  public int position(Object byteBuffer) { return ((ByteBuffer) byteBuffer).position(); }
  public Object position(Object byteBuffer, int newPosition) {
    ByteBuffer byteBufferCast = (ByteBuffer) byteBuffer;
    // Called through Buffer so the Java 8 signature is linked
    return ((Buffer) byteBufferCast).position(newPosition);
  }
  public int arrayOffset(Object byteBuffer) { return ((ByteBuffer) byteBuffer).arrayOffset(); }
  public int remaining(Object byteBuffer) { return ((ByteBuffer) byteBuffer).remaining(); }
  public boolean hasArray(Object byteBuffer) { return ((ByteBuffer) byteBuffer).hasArray(); }
  public Object array(Object byteBuffer) { return ((ByteBuffer) byteBuffer).array(); }
  /**
   * Copies dst.length bytes from the current position and advances it; BufferUnderflowException is
   * thrown if fewer bytes remain, and the same buffer is returned.
   */
  public Object get(Object byteBuffer, byte[] dst) {
    ByteBuffer byteBufferCast = (ByteBuffer) byteBuffer;
    return byteBufferCast.get(dst);
  }

}
