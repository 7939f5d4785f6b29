/*
 * Decides which classes get the file-constructor rewrite and creates a FileConstructorConsumer for
 * each one, all sharing one trampoline class name. A class qualifies only if it is outside the
 * valvirel package tree and is not itself a listed file class. Its constant pool must also
 * reference at least one listed constructor.
 */
package valvirel.core.file;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;
import valvirel.core.utils.ClassSlashName;

/**
 * creates trampoline for all available constructors of java.io.File*
 *
 */
public final class FileConstructorConsumerFactory extends MethodConsumerFactory {
    private final ClassSlashName trampolineSlashName;
    public FileConstructorConsumerFactory(Class<?> trampolineClass) {
        this.trampolineSlashName = ClassSlashName.of(trampolineClass);
    }

    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        // Returns null when the class needs no consumer.
        if ( !shouldProcess(classVisitor.getClassFileInfo())) {
            return null;
        }
        return new FileConstructorConsumer(classVisitor, trampolineSlashName);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo classFileInfo) {
        String className = classFileInfo.getName();
        if (className.startsWith("valvirel/") || FileConstructorConsumer.isTargetClass(className) ) {
            return false;
        }

        // Constant pool index 0 is unused in the class file format, so the scan starts at 1.
        for (int i = 1, c = classFileInfo.getConstantPoolCount(); i < c; ++i) {
            final String methodName = classFileInfo.getMethodrefName(i);
            if (methodName == null || !methodName.equals("<init>")) {
                continue;
            }
            final String owner = classFileInfo.getMethodrefClass(i);
            if (owner == null) {
                continue;
            }
            // The owner check comes first, so most methodrefs skip the descriptor lookup.
            if (FileConstructorConsumer.isTargetClass(owner) ) {
                String methodDescriptor = classFileInfo.getMethodrefDescriptor(i);
                if (FileConstructorConsumer.isTargetConstructor(owner,methodDescriptor)) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
