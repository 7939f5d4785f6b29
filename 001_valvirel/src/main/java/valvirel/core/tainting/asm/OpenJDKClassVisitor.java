/*
 * Rewrites selected OpenJDK string classes during ASM processing by swapping in method visitors
 * chosen by class name, method name, descriptor and access flags. The constructor rejects Java 9+
 * hosts whose string internals are not in the expected form. visitMethod gets the downstream
 * visitor from the parent first and then either wraps it or returns it unchanged, so unmatched
 * methods pass straight through. The helper methods narrow append, insert and (I)V methods to
 * fixed descriptor lists.
 */
package valvirel.core.tainting.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.env.JREInfo;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.StringInternals;

/**
 * A class visitor that adds tainting tracking support to inner workings of OpenJDK classes.
 */
public final class OpenJDKClassVisitor extends ClassVisitor {

  /**
   * Matching in visitMethod uses this class's name, not the name read from the class file.
   */
  private final Class clazz;
  /**
   * Used only when building the HashCodeVisitor for String.hashCode.
   */
  private final ClassFileInfo classFileInfo;

  public OpenJDKClassVisitor(ClassFileInfo classFileInfo, Class clazz, ClassVisitor classVisitor) {
    super(Opcodes.ASM9, classVisitor);
    this.classFileInfo = classFileInfo;
    this.clazz = clazz;
    // On pre-9 hosts the StringInternals flags are never consulted. On Java 9+ any char-coded
    // flag, or any coder offset equal to Long.MIN_VALUE, aborts construction.
    if (JREInfo.getHostInfo().isJava9Plus() &&
        (  StringInternals.CHAR_CODED_STRING
        || StringInternals.STRING_CODER_OFFSET == Long.MIN_VALUE
        || StringInternals.CHAR_CODED_STRING_BUILDER
        || StringInternals.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE
        || StringInternals.CHAR_CODED_STRING_BUFFER
        || StringInternals.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE)
        ) {
      // The self-test hook is notified before the exception ends construction.
      BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
      throw new UnsupportedOperationException("Unsupported string coding");
    }
  }

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {
    // The parent's visitor is obtained up front so that every wrapper delegates to it.
    final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    final String className = clazz.getName();
    if (className.equals("java.lang.String")) {
      // Only the no-argument int hashCode gets HashCodeVisitor. Every other String method,
      // including constructors, gets GetFieldHashCodeVisitor.
      if (name.equals("hashCode") && desc.equals("()I")) {
        return new HashCodeVisitor(classFileInfo, mv);
      } else {
        return new GetFieldHashCodeVisitor(mv);
      }
    } else if (className.equals("java.lang.AbstractStringBuilder")
        || className.equals("java.lang.StringBuilder")
        || className.equals("java.lang.StringBuffer")) {
      // Order matters: append and insert are tested before the (I)V case. A static or native
      // append with a (I)V descriptor would therefore reach the capacity helper.
      if (name.equals("trimToSize") && desc.equals("()V")) {
        return new TrimToSizeVisitor(mv);
      } else if (name.equals("append") && hasPublicInstanceMethodCode(access)) {
        return getAppendVisitor(mv, clazz, desc);
      } else if (name.equals("insert") && hasPublicInstanceMethodCode(access)) {
        return getInsertVisitor(mv, clazz, desc);
      } else if (desc.equals("(I)V")) {
        return getExpandCapacityVisitor(mv, clazz, name);
      } else if (className.equals("java.lang.AbstractStringBuilder")
          && name.equals("inflate") && desc.equals("()V")) {
        return new InflateVisitor(mv, clazz);
      }
    }
    return mv;
  }

  /**
   * Only the native, abstract and static flags are tested, so a private instance method with a
   * body also yields true.
   */
  private static boolean hasPublicInstanceMethodCode(int flags) {
    return (flags & Opcodes.ACC_NATIVE) == 0 && (flags & Opcodes.ACC_ABSTRACT) == 0 && (flags & Opcodes.ACC_STATIC) == 0;
  }

  /**
   * Reached for every (I)V method of the three builder classes, but only these names are wrapped.
   * For example, setLength(I)V comes back unchanged.
   */
  private static MethodVisitor getExpandCapacityVisitor(MethodVisitor mv, Class clazz, String name) {
    if (name.equals("expandCapacity")
        || name.equals("ensureCapacity")
        || name.equals("ensureCapacityInternal")) {
      return new ExpandCapacityVisitor(mv, clazz);
    }
    return mv;
  }

  private static MethodVisitor getInsertVisitor(MethodVisitor mv, Class clazz, String desc) {
    // Prefix matching ignores the return type, so "(ILjava/lang/String;)Ljava/lang/StringBuilder;"
    // matches the first entry. "(II)" matches only insert(int,int), and insert(int,Object) is not
    // listed, so it stays unwrapped.
    if (desc.startsWith("(ILjava/lang/String;)")
        || desc.startsWith("(ILjava/lang/String;II)")
        || desc.startsWith("(ILjava/lang/StringBuffer;)")
        || desc.startsWith("(ILjava/lang/StringBuffer;II)")
        || desc.startsWith("(ILjava/lang/StringBuilder;)")
        || desc.startsWith("(ILjava/lang/StringBuilder;II)")
        || desc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
        || desc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
        || desc.startsWith("(ILjava/lang/CharSequence;)")
        || desc.startsWith("(ILjava/lang/CharSequence;II)")
        || desc.startsWith("(I[C)")
        || desc.startsWith("(I[CII)")
        || desc.startsWith("(IZ)")
        || desc.startsWith("(IC)")
        || desc.startsWith("(II)")
        || desc.startsWith("(IJ)")
        || desc.startsWith("(IF)")
        || desc.startsWith("(ID)")
        ) {
      return new EnsureCapacityVisitor(mv, clazz, desc);
    }
    return mv;
  }

  private static MethodVisitor getAppendVisitor(MethodVisitor mv, Class clazz, String desc) {
    // "(I)" needs the closing parenthesis, so it matches append(int) but not the two-int
    // CharSequence or char-array variants. append(Object) is absent and passes through unchanged.
    if (desc.startsWith("(Ljava/lang/String;)")
        || desc.startsWith("(Ljava/lang/String;II)")
        || desc.startsWith("(Ljava/lang/StringBuffer;)")
        || desc.startsWith("(Ljava/lang/StringBuffer;II)")
        || desc.startsWith("(Ljava/lang/StringBuilder;)")
        || desc.startsWith("(Ljava/lang/StringBuilder;II)")
        || desc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
        || desc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
        || desc.startsWith("(Ljava/lang/CharSequence;)")
        || desc.startsWith("(Ljava/lang/CharSequence;II)")
        || desc.startsWith("([C)")
        || desc.startsWith("([CII)")
        || desc.startsWith("(Z)")
        || desc.startsWith("(C)")
        || desc.startsWith("(I)")
        || desc.startsWith("(J)")
        || desc.startsWith("(F)")
        || desc.startsWith("(D)")
        ) {
      return new EnsureCapacityVisitor(mv, clazz, desc);
    }
    return mv;
  }
}
