/*
 * Forwards PrintWriter calls for Object-typed receivers and reaches members that PrintWriter does
 * not expose publicly. setError and clearError are protected, and autoFlush is a private field.
 * All three go through MegamorphicMethod and MegamorphicField handles resolved with the platform
 * loader. Every other method casts the receiver to PrintWriter and calls the public method
 * directly. PrintWriter does not throw IOException from these calls and instead sets its internal
 * error flag, which checkError reports.
 */
package valvirel.core.access;

import java.io.PrintWriter;
import java.util.Locale;

import valvirel.core.utils.MegamorphicField;
import valvirel.core.utils.MegamorphicMethod;

public class PrintWriterAccess extends Access {

  private static PrintWriterAccess access;

  public static void install(PrintWriterAccess access) {
    checkInstall(PrintWriterAccess.access, access);
    PrintWriterAccess.access = access;
  }

  public static PrintWriterAccess get() {
    return access;
  }

  // Methods
  private final MegamorphicMethod clearError =
      new MegamorphicMethod(getPlatformLoader(), "java/io/PrintWriter.clearError()V");
  /**
   * Handles the protected setError, which marks the writer as failed so checkError returns true
   * until clearError runs.
   */
  private final MegamorphicMethod setError =
      new MegamorphicMethod(getPlatformLoader(), "java/io/PrintWriter.setError()V");

  /**
   * Reads the private boolean that tells whether println, printf and format flush the writer after
   * writing.
   */
  private final MegamorphicField autoFlush =
      new MegamorphicField(getPlatformLoader(), "java/io/PrintWriter.autoFlush");

  public boolean autoFlush(Object self) { return autoFlush.getBoolean(self); }

  /**
   * checkError flushes the writer first if it is still open, then returns the error flag.
   */
  public boolean checkError(Object self) { return ((PrintWriter) self).checkError(); }

  public void setError(Object self) { setError.invoke(self);  }

  public void clearError(Object self) { clearError.invoke(self);  }

  public void print(Object self, boolean b) { ((PrintWriter) self).print(b); }

  public void print(Object self, char c) { ((PrintWriter) self).print(c); }

  public void print(Object self, int i) { ((PrintWriter) self).print(i); }

  public void print(Object self, long l) { ((PrintWriter) self).print(l); }

  public void print(Object self, float f) { ((PrintWriter) self).print(f); }

  public void print(Object self, double d) { ((PrintWriter) self).print(d); }

  /**
   * A null char array throws NullPointerException here, while print(String) with null writes the
   * text "null".
   */
  public void print(Object self, char s[]) { ((PrintWriter) self).print(s); }

  public void print(Object self, String s) { ((PrintWriter) self).print(s); }

  public void print(Object self, Object obj) { ((PrintWriter) self).print(obj); }

  public void println(Object self) { ((PrintWriter) self).println(); }

  public void println(Object self, boolean b) { ((PrintWriter) self).println(b); }

  public void println(Object self, char c) { ((PrintWriter) self).println(c); }

  public void println(Object self, int i) { ((PrintWriter) self).println(i); }

  public void println(Object self, long l) { ((PrintWriter) self).println(l); }

  public void println(Object self, float f) { ((PrintWriter) self).println(f); }

  public void println(Object self, double d) { ((PrintWriter) self).println(d); }

  public void println(Object self, char c[]) { ((PrintWriter) self).println(c); }

  public void println(Object self, String s) { ((PrintWriter) self).println(s); }

  public void println(Object self, Object o) { ((PrintWriter) self).println(o); }

  /**
   * printf and format return the same PrintWriter, typed as Object.
   */
  public Object printf(Object self, String format, Object ... args) {
    return ((PrintWriter) self).printf(format, args);
  }

  /**
   * l must be a Locale or null; any other type throws ClassCastException.
   */
  public Object printf(Object self, Object l, String format, Object ... args) {
    return ((PrintWriter) self).printf((Locale) l, format, args);
  }

  public Object format(Object self, String format, Object ... args) {
    return ((PrintWriter) self).format(format, args);
  }

  public Object format(Object self, Object l, String format, Object ... args) {
    return ((PrintWriter) self).format((Locale) l, format, args);
  }

  /**
   * Writes a single char taken from the low 16 bits of c.
   */
  public void write(Object self, int c) { ((PrintWriter) self).write(c); }

  public void write(Object self, char buf[]) { ((PrintWriter) self).write(buf); }

  public void write(Object self, char buf[], int off, int len) {
    ((PrintWriter) self).write(buf, off, len);
  }

  public void write(Object self, String s) { ((PrintWriter) self).write(s); }

  /**
   * Writes len characters of s starting at off; an out-of-range off or len throws
   * IndexOutOfBoundsException.
   */
  public void write(Object self, String s, int off, int len) {
    ((PrintWriter) self).write(s, off, len);
  }

  /**
   * A null csq appends the text "null"; the writer itself is returned.
   */
  public Object append(Object self, CharSequence csq) {
    return ((PrintWriter) self).append(csq);
  }

  public Object append(Object self, CharSequence csq, int start, int end) {
    return ((PrintWriter) self).append(csq, start, end);
  }

  public Object append(Object self, char c) {
    return ((PrintWriter) self).append(c);
  }

  public void flush(Object self) {
    ((PrintWriter) self).flush();
  }

  /**
   * Closing an already closed writer has no effect.
   */
  public void close(Object self) {
    ((PrintWriter) self).close();
  }

}
