/*
 * Produces the bytes of a class file in which some methods carry new attribute sections. Sections
 * that are not patched reuse the raw slices kept by the parsed ClassFile. The constant pool comes
 * from a builder that the method patcher may add entries to. The methods section is rebuilt from
 * each method's original prologue plus either its patched or its original attributes. The class
 * exposes nothing but getByteCount and copyTo.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteArrayWriter;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.constpool.ConstantPoolBuilder;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class WriteOnlyPatchedClassFile implements Bytes {
	private final Bytes prologue;
	private final Bytes constantPool;
	private final Bytes classAndHierarchyDescriptor;
	private final Fields fields;
	private final WriteOnlyPatchedMethods methods;
	private final Attributes attributes;

	WriteOnlyPatchedClassFile(final Bytes prologue, final Bytes constantPool,
			final Bytes classAndHierarchyDescriptor, final Fields fields,
			final WriteOnlyPatchedMethods methods, final Attributes attributes)
	{
		this.prologue = prologue;
		this.constantPool = constantPool;
		this.classAndHierarchyDescriptor = classAndHierarchyDescriptor;
		this.fields = fields;
		this.methods = methods;
		this.attributes = attributes;
	}

	@Override
	public int getByteCount() {
		// The six parts are laid out back to back in class file order, so the total is just the
		// sum of their sizes.
		return prologue.getByteCount()
				+ constantPool.getByteCount()
				+ classAndHierarchyDescriptor.getByteCount()
				+ fields.getRepresentation().getByteCount()
				+ methods.getByteCount()
				+ attributes.getRepresentation().getByteCount();
	}

	@Override
	public void copyTo(final byte[] byteBuffer, final int offset) {
		final ByteArrayWriter writer = new ByteArrayWriter(byteBuffer, offset, getByteCount());
		writer.writeBytes(prologue);
		writer.writeBytes(constantPool);
		writer.writeBytes(classAndHierarchyDescriptor);
		writer.writeBytes(fields.getRepresentation());
		writer.writeBytes(methods);
		writer.writeBytes(attributes.getRepresentation());
	}

	/**
	 * Returns null when no patcher is given, or when the patcher returns null for every method,
	 * which tells callers the class needs no rewrite. All patch calls share one pool builder, and
	 * that builder is written out only when copyTo runs, so entries added for any method end up in
	 * the output pool.
	 */
	public static Bytes from(final ClassFile classFile, final MethodPatcher methodPatcher) throws PoolAccessException {
		if (methodPatcher == null) {
			return null;
		}

		final ConstantPoolBuilder builder = ConstantPoolBuilder.createFor(classFile.getConstantPool());
		boolean anyMethodPatched = false;
		final List<Method> methodList = classFile.getMethods().getMethods();
		final List<WriteOnlyPatchedMethod> methods = new ArrayList<>(methodList.size());
		for (Method method : methodList) {
			final Bytes newAttributes = methodPatcher.patch(
					method.getName(), method.getDescriptor(), method.getAttributes(), builder);
			if (newAttributes != null) {
				anyMethodPatched = true;
			}

			final Bytes actualAttributes = (newAttributes != null) ? newAttributes :
					method.getAttributes().getRepresentation();
			methods.add(new WriteOnlyPatchedMethod(method.getPrologue(), actualAttributes));
		}

		if (!anyMethodPatched) {
			return null;
		}

		return new WriteOnlyPatchedClassFile(
				classFile.getPrologue(),
				builder,
				classFile.getClassAndHierarchyDescriptor(),
				classFile.getFields(),
				new WriteOnlyPatchedMethods(methods),
				classFile.getAttributes());
	}
}
