package valvirel.core.recompiler;

public class StringConcatFactoryJdk9PlusConsumerFactory extends MethodConsumerFactory {
    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor classVisitor) {
        return shouldProcess(classVisitor.getClassFileInfo()) ? new StringConcatFactoryJdk9PlusConsumer(classVisitor) : null;
    }

    /* Special processing of cases when methods of java/lang/invoke/StringConcatFactory are referenced inside a class
     * file, as happens when the compiler emits an 'invokedynamic' byte code instruction for string concatenation.
     */
    @Override
    public boolean shouldProcess(ClassFileInfo classInfo) {
        final String className = classInfo.getName();

        // Framework classes and java/lang/invoke are never rewritten, whatever they reference.
        if (className.startsWith("valvirel/") || className.startsWith("java/lang/invoke/")) {
            return false;
        }

        final int last = classInfo.getConstantPoolCount();

        // try to find a reference to the particular class in the class file constant pool
        for (int i = 1; i < last; i++) {
            String referencedClassName = classInfo.getMethodrefClass(i);

            if (referencedClassName != null) {
                if (referencedClassName.equals("java/lang/invoke/StringConcatFactory")) {
                    return true;
                }
            }
        }

        return false;
    }
}
