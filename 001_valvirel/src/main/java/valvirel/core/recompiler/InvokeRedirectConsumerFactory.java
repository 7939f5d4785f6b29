package valvirel.core.recompiler;

import org.objectweb.asm.Opcodes;

/**
 * Redirects the calls of one JDK method to the static method of the same name of a trampoline, which takes the
 * receiver of an instance method first: the consumer factories of the hooks that a module of their own gates
 * (SecureModules), apart from the invoke hooks of the {@link HookRegistry}.
 */
public abstract class InvokeRedirectConsumerFactory extends MethodConsumerFactory implements Opcodes {
    private final String owner;
    private final String name;
    private final String descriptor;
    private final String trampoline;
    private final String trampolineDescriptor;

    protected InvokeRedirectConsumerFactory(boolean isStatic, String owner, String name, String descriptor,
            Class<?> trampoline) {
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.trampoline = trampoline.getName().replace('.', '/');
        this.trampolineDescriptor = isStatic ? descriptor : "(L" + owner + ';' + descriptor.substring(1);
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        return shouldProcess(classVisitor.getClassFileInfo()) ? new MethodConsumer(classVisitor) {
            @Override
            public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                if (!isRedirected(owner, name, desc)) {
                    return false;
                }
                getInjector().visitMethodInsn(INVOKESTATIC, trampoline, name, trampolineDescriptor, false);
                return true;
            }
        } : null;
    }

    /** The class names the method among its constant pool's method references; the agent's own classes are left. */
    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {
        if (classFileInfo.getName().startsWith("valvirel/")) {
            return false;
        }
        for (int i = 1, count = classFileInfo.getConstantPoolCount(); i < count; i++) {
            if (isRedirected(classFileInfo.getMethodrefClass(i), classFileInfo.getMethodrefName(i),
                    classFileInfo.getMethodrefDescriptor(i))) {
                return true;
            }
        }
        return false;
    }

    private boolean isRedirected(String owner, String name, String desc) {
        return this.owner.equals(owner) && this.name.equals(name) && this.descriptor.equals(desc);
    }
}
