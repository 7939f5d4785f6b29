package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.hook.InvokeHookFor;

/**
 * Bootstrap trampoline for StringBuilder.
 *
 */
public abstract class StringBuilderTrampoline extends BootstrapTrampoline {

  protected static StringBuilderTrampoline impl;

  protected StringBuilderTrampoline() {
    if (impl == null) {
      impl = this;
    }
  }

  /** Delegate of InvokeHookFor methods implementation **/

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_StringImpl(StringBuilder sb, String str);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_StringBufferImpl(
      StringBuilder sb, StringBuffer sbf);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_StringBuilderImpl(
      StringBuilder sb, StringBuilder stb);

  protected abstract StringBuilder append_StringBuilderImpl(
      StringBuilder sb, StringBuilder stb, int start, int end);

  protected abstract StringBuilder append_StringImpl(
      StringBuilder sb, String str, int start, int end);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_CharSequenceImpl(
      StringBuilder sb, CharSequence s);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_CharSequenceImpl(
      StringBuilder sb, CharSequence s, int start, int end);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_charArrayImpl(
      StringBuilder sb, char[] str);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_charArrayImpl(
      StringBuilder sb, char str[], int offset, int len);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_booleanImpl(
      StringBuilder sb, boolean b);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_charImpl(StringBuilder sb, char c);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_intImpl(StringBuilder sb, int i);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_longImpl(StringBuilder sb, long lng);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_floatImpl(StringBuilder sb, float f);

  @SuppressWarnings("unused")
    protected abstract StringBuilder append_doubleImpl(StringBuilder sb, double d);

  @SuppressWarnings("unused")
    protected abstract StringBuilder appendCodePointImpl(
      StringBuilder sb, int arg0);

  @SuppressWarnings("unused")
    protected abstract StringBuilder deleteImpl(StringBuilder sb, int start, int end);

  protected abstract StringBuilder deleteCharAtImpl(StringBuilder sb, int index);

  @SuppressWarnings("unused")
    protected abstract StringBuilder replace_StringImpl(StringBuilder sb,
      int start, int end, String str);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_charArrayImpl(StringBuilder sb,
      int index, char str[], int offset, int len);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_StringImpl(StringBuilder sb,
      int offset, String str);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_charArrayImpl(
      StringBuilder sb, int offset, char[] str);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_CharSequenceImpl(
      StringBuilder sb, int dstOffset, CharSequence s);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_CharSequenceImpl(
      StringBuilder sb, int dstOffset, CharSequence s, int start, int end);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_booleanImpl(StringBuilder sb,
      int offset, boolean b);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_charImpl(StringBuilder sb,
      int offset, char c);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_intImpl(StringBuilder sb,
      int offset, int i);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_longImpl(
      StringBuilder sb, int offset, long l);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_floatImpl(StringBuilder sb,
      int offset, float f);

  @SuppressWarnings("unused")
    protected abstract StringBuilder insert_doubleImpl(StringBuilder sb,
      int offset, double d);

  @SuppressWarnings("unused")
    protected abstract StringBuilder repeatImpl(StringBuilder sb,
      CharSequence cs, int count);

  @SuppressWarnings("unused")
    protected abstract StringBuilder repeatImpl(StringBuilder sb, char c, int count);

  @SuppressWarnings("unused")
    protected abstract StringBuilder repeatImpl(StringBuilder sb, int codePoint,
      int count);

  @SuppressWarnings("unused")
    protected abstract StringBuilder reverseImpl(StringBuilder sb);

  @SuppressWarnings("unused")
    protected abstract String toStringImpl(StringBuilder sb);

  @SuppressWarnings("unused")
    protected abstract String substringImpl(StringBuilder sb, int start, int end);

  @SuppressWarnings("unused")
    protected abstract CharSequence subSequenceImpl(StringBuilder sb, int start, int end);

  @SuppressWarnings("unused")
    protected abstract String substringImpl(StringBuilder sb, int start);

  @SuppressWarnings("unused")
    protected abstract void setCharAtImpl(StringBuilder sb, int index, char ch);

  @SuppressWarnings("unused")
    protected abstract void setLengthImpl(StringBuilder sb, int newLength);

  @SuppressWarnings("unused")
    protected abstract void trimToSizeImpl(StringBuilder sb);

  @SuppressWarnings("unused")
    protected abstract void getCharsImpl(StringBuilder sb, int srcBegin,
                                             int srcEnd, char[] dst, int dstBegin);

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/Object;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_Object(StringBuilder sb, Object o) {
    return append_String(sb, StringTrampoline.valueOf(o));
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/Object;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_Object(StringBuilder sb, int offset, Object str) {
    return insert_String(sb, offset, StringTrampoline.valueOf(str));
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_String(StringBuilder sb, String str) {
    return impl.append_StringImpl(sb, str);
  }

  /** Appends the characters of str from start to end: no hook of its own, called by the concatenation trampoline. */
  public static StringBuilder append_String(StringBuilder sb, String str, int start, int end) {
    return impl.append_StringImpl(sb, str, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/StringBuffer;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_StringBuffer(StringBuilder sb, StringBuffer sbf) {
    return impl.append_StringBufferImpl(sb, sbf);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/StringBuilder;")
  public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s) {
    return impl.append_CharSequenceImpl(sb, s);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
  public static StringBuilder append_CharSequence(StringBuilder sb, CharSequence s, int start, int end) {
    return impl.append_CharSequenceImpl(sb,s, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append([C)Ljava/lang/StringBuilder;")
  public static StringBuilder append_charArray(StringBuilder sb, char[] str) {
    return impl.append_charArrayImpl(sb, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append([CII)Ljava/lang/StringBuilder;")
  public static StringBuilder append_charArray(StringBuilder sb, char str[], int offset, int len) {
    return impl.append_charArrayImpl(sb, str, offset,len);
  }

  @InvokeHookFor(method ="java/lang/StringBuilder.append(Z)Ljava/lang/StringBuilder;")
  public static StringBuilder append_boolean(StringBuilder sb, boolean b) {
    return impl.append_booleanImpl(sb, b);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/StringBuilder;")
  public static StringBuilder append_char(StringBuilder sb, char c) {
    return impl.append_charImpl(sb, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(I)Ljava/lang/StringBuilder;")
  public static StringBuilder append_int(StringBuilder sb, int i) {
    return impl.append_intImpl(sb, i);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(J)Ljava/lang/StringBuilder;")
  public static StringBuilder append_long(StringBuilder sb, long lng) {
    return impl.append_longImpl(sb, lng);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(F)Ljava/lang/StringBuilder;")
  public static StringBuilder append_float(StringBuilder sb, float f) {
    return impl.append_floatImpl(sb, f);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(D)Ljava/lang/StringBuilder;")
  public static StringBuilder append_double(StringBuilder sb, double d) {
    return impl.append_doubleImpl(sb, d);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.appendCodePoint(I)Ljava/lang/StringBuilder;")
  public static StringBuilder appendCodePoint(StringBuilder sb, int arg0) {
    return impl.appendCodePointImpl(sb, arg0);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.delete(II)Ljava/lang/StringBuilder;")
  public static StringBuilder delete(StringBuilder sb, int start, int end) {
    return impl.deleteImpl(sb, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.deleteCharAt(I)Ljava/lang/StringBuilder;")
  public static StringBuilder deleteCharAt(StringBuilder sb, int index) {
    return impl.deleteCharAtImpl(sb, index);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.replace(IILjava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder replace_String(StringBuilder sb, int start, int end, String str) {
    return impl.replace_StringImpl(sb, start, end, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[CII)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_charArray(StringBuilder sb, int index, char str[], int offset, int len) {
    return impl.insert_charArrayImpl(sb, index, str, offset, len);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/String;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_String(
    StringBuilder sb, int offset, String str) {
    return impl.insert_StringImpl(sb, offset, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(I[C)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_charArray(StringBuilder sb, int offset, char[] str) {
    return impl.insert_charArrayImpl(sb, offset, str);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_CharSequence(StringBuilder sb, int dstOffset, CharSequence s) {
    return impl.insert_CharSequenceImpl(sb, dstOffset, s);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ILjava/lang/CharSequence;II)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_CharSequence(
    StringBuilder sb, int dstOffset, CharSequence s, int start, int end) {
    return impl.insert_CharSequenceImpl(sb, dstOffset, s, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IZ)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_boolean(StringBuilder sb, int offset, boolean b) {
    return impl.insert_booleanImpl(sb, offset, b);
  }

  @InvokeHookFor(method ="java/lang/StringBuilder.insert(IC)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_char(StringBuilder sb, int offset, char c) {
    return impl.insert_charImpl(sb, offset, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(II)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_int(StringBuilder sb, int offset, int i) {
    return impl.insert_intImpl(sb, offset, i);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IJ)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_long(StringBuilder sb, int offset, long l) {
    return impl.insert_longImpl(sb, offset, l);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(IF)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_float(StringBuilder sb, int offset, float f) {
    return impl.insert_floatImpl(sb, offset, f);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.insert(ID)Ljava/lang/StringBuilder;")
  public static StringBuilder insert_double(StringBuilder sb, int offset, double d) {
    return impl.insert_doubleImpl(sb, offset, d);
  }

  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuilder.repeat(Ljava/lang/CharSequence;I)Ljava/lang/StringBuilder;")
  public static StringBuilder repeat(StringBuilder sb, CharSequence cs, int count) {
    return impl.repeatImpl(sb, cs, count);
  }

  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuilder.repeat(CI)Ljava/lang/StringBuilder;")
  public static StringBuilder repeatC(StringBuilder sb, char c, int count) {
    return impl.repeatImpl(sb, c, count);
  }

  @InvokeHookFor(jre = "ANY_21_PLUS", method = "java/lang/StringBuilder.repeat(II)Ljava/lang/StringBuilder;")
  public static StringBuilder repeatI(StringBuilder sb, int codePoint, int count) {
    return impl.repeatImpl(sb, codePoint, count);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.reverse()Ljava/lang/StringBuilder;")
  public static StringBuilder reverse(StringBuilder sb) {
    return impl.reverseImpl(sb);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.toString()Ljava/lang/String;")
  public static String toString(StringBuilder sb) {
    return impl.toStringImpl(sb);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.substring(II)Ljava/lang/String;")
  public static String substring(StringBuilder sb, int start, int end) {
    return impl.substringImpl(sb, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.subSequence(II)Ljava/lang/CharSequence;")
  public static CharSequence subSequence(StringBuilder sb, int start, int end) {
    return impl.subSequenceImpl(sb, start, end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.substring(I)Ljava/lang/String;")
  public static String substring(StringBuilder sb, int start) {
    return impl.substringImpl(sb, start);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.setCharAt(IC)V")
  public static void setCharAt(StringBuilder sb, int index, char ch) {
    impl.setCharAtImpl(sb, index, ch);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.setLength(I)V")
  public static void setLength(StringBuilder sb, int newLength) {
    impl.setLengthImpl(sb, newLength);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.trimToSize()V")
  public static void trimToSize(StringBuilder sb) {
    impl.trimToSizeImpl(sb);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(C)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_char (StringBuilder sb, char c) throws IOException {
    return StringBuilderTrampoline.append_char(sb, c);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence (StringBuilder sb, CharSequence s, int start, int end) throws IOException {
    return StringBuilderTrampoline.append_CharSequence(sb, s, start,end);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
  public static Appendable Appendable_append_CharSequence (StringBuilder sb, CharSequence s) throws IOException {
    return StringBuilderTrampoline.append_CharSequence(sb, s);
  }

  @InvokeHookFor(method = "java/lang/StringBuilder.getChars(II[CI)V" )
  public static void getChars(StringBuilder sb, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    sb.getChars(srcBegin, srcEnd, dst, dstBegin);
    impl.getCharsImpl(sb, srcBegin, srcEnd, dst, dstBegin);
  }
}
