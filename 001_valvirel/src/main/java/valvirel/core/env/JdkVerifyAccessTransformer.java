package valvirel.core.env;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * The trampolines make calls on the application's behalf (a reflective call that the reflect trampoline makes for the
 * application): the JDK's member access check, {@code jdk.internal.reflect.Reflection.verifyMemberAccess}, would
 * judge the agent's class instead of the application's. The check lets the agent's classes (valvirel.core.*)
 * through; any other caller is checked as before.
 */
public final class JdkVerifyAccessTransformer implements ClassFileTransformer, Opcodes {
    private static final String REFLECTION = "jdk/internal/reflect/Reflection";
    private static final String VERIFY_MEMBER_ACCESS = "verifyMemberAccess";
    private static final String VERIFY_MEMBER_ACCESS_DESC = "(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;I)Z";
    private static final String AGENT_PACKAGE = "valvirel.core.";

    private JdkVerifyAccessTransformer() {
    }

    public static void install(Instrumentation instrumentation) {
        final JdkVerifyAccessTransformer transformer = new JdkVerifyAccessTransformer();
        instrumentation.addTransformer(transformer, true);
        try {
            instrumentation.retransformClasses(Class.forName(REFLECTION.replace('/', '.'), false, null));
        } catch (Throwable e) {
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(e);
        } finally {
            instrumentation.removeTransformer(transformer);
        }
    }

    @Override
    public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (!REFLECTION.equals(className)) {
            return null;
        }
        final String agentCodeSource = String.valueOf(
                JdkVerifyAccessTransformer.class.getProtectionDomain().getCodeSource());
        final ClassReader reader = new ClassReader(classfileBuffer);
        final ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                if (!VERIFY_MEMBER_ACCESS.equals(name) || !VERIFY_MEMBER_ACCESS_DESC.equals(desc)) {
                    return mv;
                }
                return new MethodVisitor(ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // if (currentClass.getName().startsWith("valvirel.core.")
                        //         && the code source of currentClass is the agent's) return true;
                        final Label check = new Label();
                        super.visitVarInsn(ALOAD, 0);
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
                        super.visitLdcInsn(AGENT_PACKAGE);
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z", false);
                        super.visitJumpInsn(IFEQ, check);
                        super.visitVarInsn(ALOAD, 0);
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getProtectionDomain",
                                "()Ljava/security/ProtectionDomain;", false);
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/security/ProtectionDomain", "getCodeSource",
                                "()Ljava/security/CodeSource;", false);
                        super.visitMethodInsn(INVOKESTATIC, "java/util/Objects", "toString",
                                "(Ljava/lang/Object;)Ljava/lang/String;", false);
                        super.visitLdcInsn(agentCodeSource);
                        super.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
                        super.visitJumpInsn(IFEQ, check);
                        super.visitInsn(ICONST_1);
                        super.visitInsn(IRETURN);
                        super.visitLabel(check);
                        super.visitFrame(F_SAME, 0, null, 0, null);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        super.visitMaxs(Math.max(maxStack, 2), maxLocals);
                    }
                };
            }
        }, 0);
        return writer.toByteArray();
    }
}
