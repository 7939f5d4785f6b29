/*
 * Routes intercepted StringBuffer calls to one pluggable implementation. Each public static method
 * carries an InvokeHookFor annotation naming a StringBuffer method by its JVM descriptor. It takes
 * the receiver as its first parameter, followed by the original arguments, and forwards them to
 * the matching abstract Impl method on the shared static impl instance. That instance is the first
 * subclass object constructed, so a subclass must be instantiated before any hook runs. Most hooks
 * hold the receiver's monitor around the delegate call. The Object hooks convert to a String and
 * reuse the String hooks, and the Appendable-typed hooks reuse the StringBuffer-typed ones.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Bootstrap trampoline for StringBuffer.
 *
 */
public abstract class StringBufferTrampoline extends BootstrapTrampoline {

  /**
   * Shared delegate for every static hook. Each hook dereferences it without a null check, so
   * until a subclass has been constructed every hook throws NullPointerException.
   */
  protected static StringBufferTrampoline impl;

  /**
   * Registers the first instance created as the global delegate for all hooks.
   */
  protected StringBufferTrampoline() {
    // Later instances leave impl pointing at the first one, so constructing a second subclass does
    // not redirect the hooks to it.
    if (impl == null) {
      impl = this;
    }
  }

  /** Delegate of InvokeHookFor methods implementation **/

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_StringImpl(StringBuffer sb, String str);

  /**
   * Each argument type gets its own delegate. An implementation can therefore tell a
   * StringBuilder, a StringBuffer or another CharSequence argument apart without instanceof
   * checks.
   */
  @SuppressWarnings("unused")
    protected abstract StringBuffer append_StringBuilderImpl(
      StringBuffer sb, StringBuilder sbd);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_StringBufferImpl(
      StringBuffer sb, StringBuffer stb);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_CharSequenceImpl(
      StringBuffer sb, CharSequence s);

  /**
   * The matching hook passes start and end through exactly as the caller gave them, so any range
   * checking happens inside the implementation.
   */
  @SuppressWarnings("unused")
    protected abstract StringBuffer append_CharSequenceImpl(
      StringBuffer sb, CharSequence s, int start, int end);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_charArrayImpl(
      StringBuffer sb, char[] str);

  /**
   * Both char-array append delegates share one name and are told apart by arity. The offset and
   * len values arrive unchecked from the hook.
   */
  @SuppressWarnings("unused")
    protected abstract StringBuffer append_charArrayImpl(
      StringBuffer sb, char str[], int offset, int len);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_booleanImpl(
      StringBuffer sb, boolean b);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_charImpl(StringBuffer sb, char c);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_intImpl(StringBuffer sb, int i);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_longImpl(StringBuffer sb, long lng);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_floatImpl(StringBuffer sb, float f);

  @SuppressWarnings("unused")
    protected abstract StringBuffer append_doubleImpl(StringBuffer sb, double d);

  @SuppressWarnings("unused")
    protected abstract StringBuffer appendCodePointImpl(
      StringBuffer sb, int arg0);

  @SuppressWarnings("unused")
    protected abstract StringBuffer deleteImpl(StringBuffer sb, int start, int end);

  protected abstract StringBuffer deleteCharAtImpl(StringBuffer sb, int index);

  @SuppressWarnings("unused")
    protected abstract StringBuffer replace_StringImpl(StringBuffer sb,
      int start, int end, String str);

  /**
   * Shares its name with the three-argument insert_charArrayImpl below. Overload resolution picks
   * this one only for the five-argument insert(int, char[], int, int) hook.
   */
  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_charArrayImpl(StringBuffer sb,
      int index, char str[], int offset, int len);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_StringImpl(StringBuffer sb,
      int offset, String str);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_charArrayImpl(
      StringBuffer sb, int offset, char[] str);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_CharSequenceImpl(
      StringBuffer sb, int dstOffset, CharSequence s);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_CharSequenceImpl(
      StringBuffer sb, int dstOffset, CharSequence s, int start, int end);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_booleanImpl(StringBuffer sb,
      int offset, boolean b);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_charImpl(StringBuffer sb,
      int offset, char c);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_intImpl(StringBuffer sb,
      int offset, int i);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_longImpl(
      StringBuffer sb, int offset, long l);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_floatImpl(StringBuffer sb,
      int offset, float f);

  @SuppressWarnings("unused")
    protected abstract StringBuffer insert_doubleImpl(StringBuffer sb,
      int offset, double d);

  /**
   * The three repeatImpl overloads are chosen by the static type of the second argument:
   * CharSequence, char or int code point. For example, a char 'a' with count 3 reaches the char
   * overload only if it is still typed as char at the call.
   */
  @SuppressWarnings("unused")
    protected abstract StringBuffer repeatImpl(StringBuffer sb,
      CharSequence cs, int count);

  @SuppressWarnings("unused")
    protected abstract StringBuffer repeatImpl(StringBuffer sb, char c, int count);

  @SuppressWarnings("unused")
    protected abstract StringBuffer repeatImpl(StringBuffer sb, int codePoint,
      int count);

  @SuppressWarnings("unused")
    protected abstract StringBuffer reverseImpl(StringBuffer sb);

  @SuppressWarnings("unused")
    protected abstract String toStringImpl(StringBuffer sb);

  @SuppressWarnings("unused")
    protected abstract String substringImpl(StringBuffer sb, int start, int end);

  @SuppressWarnings("unused")
    protected abstract CharSequence subSequenceImpl(StringBuffer sb, int start, int end);

  @SuppressWarnings("unused")
    protected abstract String substringImpl(StringBuffer sb, int start);

  @SuppressWarnings("unused")
    protected abstract void setCharAtImpl(StringBuffer sb, int index, char ch);

  @SuppressWarnings("unused")
    protected abstract void setLengthImpl(StringBuffer sb, int newLength);

  @SuppressWarnings("unused")
    protected abstract void trimToSizeImpl(StringBuffer sb);

  /**
   * Called by the getChars hook only after the real copy into dst has finished, so an
   * implementation sees dst already holding the copied characters.
   */
  @SuppressWarnings("unused")
    protected abstract void getCharsImpl(StringBuffer sb, int srcBegin,
                                             int srcEnd, char[] dst, int dstBegin);

  /**
   * Converts the argument with StringTrampoline.valueOf and then goes through append_String. An
   * Object append therefore ends in append_StringImpl and has no delegate of its own.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/Object;)Ljava/lang/StringBuffer;")
  public static StringBuffer append_Object(StringBuffer sb, Object o) {
    return append_String(sb, StringTrampoline.valueOf(o));
  }

  /**
   * Uses the same conversion as append_Object but routes through insert_String, which holds sb's
   * monitor around insert_StringImpl. The valueOf conversion runs before that lock is taken.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/Object;)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_Object(StringBuffer sb, int offset, Object str) {
    return insert_String(sb, offset, StringTrampoline.valueOf(str));
  }

  /**
   * Calls the delegate without holding sb's monitor, so append_String and append_Object both run
   * append_StringImpl unlocked at this level.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/String;)Ljava/lang/StringBuffer;")
  public static StringBuffer append_String(StringBuffer sb, String str) {
    return impl.append_StringImpl(sb, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuilder;)Ljava/lang/StringBuffer;")
  public static StringBuffer append_StringBuilder(StringBuffer sb, StringBuilder sbd) {
    return impl.append_StringBuilderImpl(sb, sbd);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuffer;")
  public static StringBuffer append_StringBuffer(StringBuffer sb, StringBuffer stb) {
    return impl.append_StringBufferImpl(sb, stb);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuffer;")
  public static StringBuffer append_CharSequence(StringBuffer sb, CharSequence s) {
    // Holding sb's monitor for the whole delegate call matches the locking of StringBuffer's own
    // synchronized methods. Another thread that locks sb cannot interleave with the
    // implementation's work on it.
    synchronized(sb) {
      return impl.append_CharSequenceImpl(sb, s);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
  public static StringBuffer append_CharSequence(StringBuffer sb, CharSequence s, int start, int end) {
    synchronized(sb) {
      return impl.append_CharSequenceImpl(sb,s, start, end);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append([C)Ljava/lang/StringBuffer;")
  public static StringBuffer append_charArray(StringBuffer sb, char[] str) {
    synchronized(sb) {
      return impl.append_charArrayImpl(sb, str);
    }
  }

  /**
   * Descriptor [CII maps to char[] str, int offset and int len, placed after the leading receiver
   * parameter.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append([CII)Ljava/lang/StringBuffer;")
  public static StringBuffer append_charArray(StringBuffer sb, char str[], int offset, int len) {
    synchronized(sb) {
      return impl.append_charArrayImpl(sb, str, offset,len);
    }
  }

  /**
   * Z in the descriptor is the JVM code for boolean. Likewise C, I, J, F and D in the hooks below
   * stand for char, int, long, float and double.
   */
  @InvokeHookFor(method ="java/lang/StringBuffer.append(Z)Ljava/lang/StringBuffer;")
  public static StringBuffer append_boolean(StringBuffer sb, boolean b) {
    synchronized(sb) {
      return impl.append_booleanImpl(sb, b);
    }
  }

  /**
   * Holds no monitor on sb here. The Appendable append(char) hook further down also reaches
   * append_charImpl through this method.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/StringBuffer;")
  public static StringBuffer append_char(StringBuffer sb, char c) {
    return impl.append_charImpl(sb, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(I)Ljava/lang/StringBuffer;")
  public static StringBuffer append_int(StringBuffer sb, int i) {
    synchronized(sb) {
      return impl.append_intImpl(sb, i);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(J)Ljava/lang/StringBuffer;")
  public static StringBuffer append_long(StringBuffer sb, long lng) {
    synchronized(sb) {
      return impl.append_longImpl(sb, lng);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(F)Ljava/lang/StringBuffer;")
  public static StringBuffer append_float(StringBuffer sb, float f) {
    synchronized(sb) {
      return impl.append_floatImpl(sb, f);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(D)Ljava/lang/StringBuffer;")
  public static StringBuffer append_double(StringBuffer sb, double d) {
    synchronized(sb) {
      return impl.append_doubleImpl(sb, d);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.appendCodePoint(I)Ljava/lang/StringBuffer;")
  public static StringBuffer appendCodePoint(StringBuffer sb, int arg0) {
    synchronized(sb) {
      return impl.appendCodePointImpl(sb, arg0);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.delete(II)Ljava/lang/StringBuffer;")
  public static StringBuffer delete(StringBuffer sb, int start, int end) {
    synchronized(sb) {
      return impl.deleteImpl(sb, start, end);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.deleteCharAt(I)Ljava/lang/StringBuffer;")
  public static StringBuffer deleteCharAt(StringBuffer sb, int index) {
    synchronized(sb) {
      return impl.deleteCharAtImpl(sb, index);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.replace(IILjava/lang/String;)Ljava/lang/StringBuffer;")
  public static StringBuffer replace_String(StringBuffer sb, int start, int end, String str) {
    synchronized(sb) {
      return impl.replace_StringImpl(sb, start, end, str);
    }
  }

  /**
   * In descriptor I[CII, index is the position in sb, while offset and len select a slice of str.
   * For example, index 2, offset 1 and len 3 insert str[1], str[2] and str[3] at position 2.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[CII)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_charArray(StringBuffer sb, int index, char str[], int offset, int len) {
    synchronized(sb) {
      return impl.insert_charArrayImpl(sb, index, str, offset, len);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/String;)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_String(
    StringBuffer sb, int offset, String str) {
    synchronized(sb) {
      return impl.insert_StringImpl(sb, offset, str);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(I[C)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_charArray(StringBuffer sb, int offset, char[] str) {
    synchronized(sb) {
      return impl.insert_charArrayImpl(sb, offset, str);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_CharSequence(StringBuffer sb, int dstOffset, CharSequence s) {
    synchronized(sb) {
      return impl.insert_CharSequenceImpl(sb, dstOffset, s);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_CharSequence(
    StringBuffer sb, int dstOffset, CharSequence s, int start, int end) {
    synchronized(sb) {
      return impl.insert_CharSequenceImpl(sb, dstOffset, s, start, end);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(IZ)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_boolean(StringBuffer sb, int offset, boolean b) {
    synchronized(sb) {
      return impl.insert_booleanImpl(sb, offset, b);
    }
  }

  @InvokeHookFor(method ="java/lang/StringBuffer.insert(IC)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_char(StringBuffer sb, int offset, char c) {
    synchronized(sb) {
      return impl.insert_charImpl(sb, offset, c);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(II)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_int(StringBuffer sb, int offset, int i) {
    synchronized(sb) {
      return impl.insert_intImpl(sb, offset, i);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(IJ)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_long(StringBuffer sb, int offset, long l) {
    synchronized(sb) {
      return impl.insert_longImpl(sb, offset, l);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(IF)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_float(StringBuffer sb, int offset, float f) {
    synchronized(sb) {
      return impl.insert_floatImpl(sb, offset, f);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.insert(ID)Ljava/lang/StringBuffer;")
  public static StringBuffer insert_double(StringBuffer sb, int offset, double d) {
    synchronized(sb) {
      return impl.insert_doubleImpl(sb, offset, d);
    }
  }

  /**
   * Registered only for the ANY_21_PLUS runtime value, since repeat exists on StringBuffer only
   * from Java 21 onward.
   */
  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuffer.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuffer;")
  public static StringBuffer repeat(StringBuffer sb, CharSequence cs, int count) {
    synchronized(sb) {
      return impl.repeatImpl(sb, cs, count);
    }
  }

  /**
   * Passes c typed as char, so overload resolution selects repeatImpl(StringBuffer, char, int).
   * Widening it to int would land in the code point overload instead.
   */
  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuffer.repeat(CI)Ljava/lang/StringBuffer;")
  public static StringBuffer repeatC(StringBuffer sb, char c, int count) {
    synchronized(sb) {
      return impl.repeatImpl(sb, c, count);
    }
  }

  /**
   * codePoint stays an int and so reaches the code point overload of repeatImpl, with count
   * forwarded unchanged.
   */
  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuffer.repeat(II)Ljava/lang/StringBuffer;")
  public static StringBuffer repeatI(StringBuffer sb, int codePoint, int count) {
    synchronized(sb) {
      return impl.repeatImpl(sb, codePoint, count);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.reverse()Ljava/lang/StringBuffer;")
  public static StringBuffer reverse(StringBuffer sb) {
    synchronized(sb) {
      return impl.reverseImpl(sb);
    }
  }

  /**
   * Reads through the delegate without taking sb's monitor, as the two-argument substring hook
   * below also does. The subSequence and one-argument substring hooks do lock sb.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.toString()Ljava/lang/String;")
  public static String toString(StringBuffer sb) {
    return impl.toStringImpl(sb);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.substring(II)Ljava/lang/String;")
  public static String substring(StringBuffer sb, int start, int end) {
    return impl.substringImpl(sb, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.subSequence(II)Ljava/lang/CharSequence;")
  public static CharSequence subSequence(StringBuffer sb, int start, int end) {
    synchronized(sb) {
      return impl.subSequenceImpl(sb, start, end);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.substring(I)Ljava/lang/String;")
  public static String substring(StringBuffer sb, int start) {
    synchronized(sb) {
      return impl.substringImpl(sb, start);
    }
  }

  /**
   * These void hooks have nothing to return, so each only runs its delegate while holding sb's
   * monitor.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.setCharAt(IC)V")
  public static void setCharAt(StringBuffer sb, int index, char ch) {
    synchronized(sb) {
      impl.setCharAtImpl(sb, index, ch);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.setLength(I)V")
  public static void setLength(StringBuffer sb, int newLength) {
    synchronized(sb) {
      impl.setLengthImpl(sb, newLength);
    }
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.trimToSize()V")
  public static void trimToSize(StringBuffer sb) {
    synchronized(sb) {
      impl.trimToSizeImpl(sb);
    }
  }

  /**
   * These descriptors cover StringBuffer's append methods as typed by the Appendable interface.
   * Each reuses the StringBuffer-returning hook, whose result is already an Appendable, so both
   * call paths share one delegate and the same locking.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append(C)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_char (StringBuffer sb, char c) throws IOException {
    return StringBufferTrampoline.append_char(sb, c);
  }

  /**
   * Widens the StringBuffer returned by the four-argument CharSequence hook to Appendable, keeping
   * its lock on sb.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence (StringBuffer sb, CharSequence s, int start, int end) throws IOException {
    return StringBufferTrampoline.append_CharSequence(sb, s, start,end);
  }

  @InvokeHookFor(method = "java/lang/StringBuffer.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence (StringBuffer sb, CharSequence s) throws IOException {
    return StringBufferTrampoline.append_CharSequence(sb, s);
  }

  /**
   * Copies the characters itself before notifying the delegate. Both steps run under sb's monitor,
   * so the delegate sees dst exactly as just filled from an unchanged sb.
   */
  @InvokeHookFor(method = "java/lang/StringBuffer.getChars(II[CI)V" )
  public static void getChars(StringBuffer sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    synchronized(sb) {
      // For example, srcBegin 1, srcEnd 4 and dstBegin 0 copy sb characters 1, 2 and 3 into
      // dst[0], dst[1] and dst[2]. An out-of-range index throws here, so getCharsImpl is then
      // never reached.
      sb.getChars(srcBegin, srcEnd, dst, dstBegin);
      // Receives the same arguments used for the copy, so the implementation can act on the range
      // just copied without redoing the copy.
      impl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
    }
  }
}
