/*
 * Supplies StringConstructorConsumer instances and limits rewriting to classes that construct one
 * of its types with a matching descriptor, found by scanning method references in the constant
 * pool.
 */
package valvirel.core.tainting;

import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodConsumerFactory;
import valvirel.core.recompiler.RecompilerClassVisitor;

public class StringConstructorConsumerFactory extends MethodConsumerFactory {
    @Override
    public MethodConsumer getMethodConsumerFor(RecompilerClassVisitor rcv) {
        return new StringConstructorConsumer(rcv);
    }

    @Override
    public boolean shouldProcess(ClassFileInfo clazz) {
    	// Excludes classes named in TYPES, so their own constructor calls are never wrapped.
    	if (StringConstructorConsumer.isTaintedType(clazz.getName())) {
    		// Do not rewrite built-in types
    		return false;
		}

    	final int size = clazz.getConstantPoolCount();
    	// Constant pool indices start at 1, so the loop covers 1 to count minus one, and the first
    	// matching <init> reference ends the scan.
    	for(int i=1;i<size;i++) {
    		String classRef=clazz.getMethodrefClass(i);
    		if (classRef!=null && StringConstructorConsumer.isTaintedType(classRef)) {
    			if (clazz.getMethodrefName(i).equals("<init>") &&
						StringConstructorConsumer.isTaintedDescriptor(classRef, clazz.getMethodrefDescriptor(i))) {
    				return true;
				}
			}
		}

    	return false;
    }
}
