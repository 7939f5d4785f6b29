package valvirel.core.patch.cg.classfile;

import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * Supplies the new attributes of the methods it patches, as {@link WriteOnlyPatchedClassFile} writes a class.
 */
public interface MethodPatcher {
	/**
	 * @return the method's new attributes section (count included) with its pool indices taken from
	 *         {@code poolBuilder}, or {@code null} to keep the method as it is
	 */
	Bytes patch(String methodName, String methodDescriptor, Attributes attributes, ConstantPoolBuilder poolBuilder)
			throws PoolAccessException;
}
