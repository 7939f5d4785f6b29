/*
 * Parses a whole class file by reading one stream from start to end in class file layout order.
 * Besides decoded values such as the versions, class name, superclass and interfaces, it keeps raw
 * byte slices that a patcher can reuse: the header, the constant pool, the block from access flags
 * through the interface list, and the fields, methods and attributes sections. The constant pool
 * is parsed first, and every later section resolves its names through it.
 */
package valvirel.core.patch.cg.classfile;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.Constants;
import valvirel.core.patch.cg.constpool.PoolAccessException;

public final class ClassFile {
	/**
	 * Every class file must begin with this four-byte value; any other value stops parsing at
	 * once.
	 */
	private static final int CLASS_FILE_MAGIC = 0xCAFEBABE;

	private static final int MAX_SUPPORTED_VERSION = 63;

	private final Bytes prologue;
	private final int minorVersion;
	private final int majorVersion;
	private final ConstantPool constantPool;
	/**
	 * Raw bytes from the access flags through the interface list; with two interfaces this is 2 +
	 * 2 + 2 + 2 + 2 × 2 = 12 bytes.
	 */
	private final Bytes classAndHierarchyDescriptor;
	private final int modifiers;
	private final String name;
	private final String superClass;
	private final List<String> interfaces;
	private final Fields fields;
	private final Methods methods;
	private final Attributes attributes;

	private ClassFile(final Bytes prologue, final int minorVersion, final int majorVersion,
			final ConstantPool constantPool, final int modifiers, final String name, final String superClass,
			final List<String> interfaces, final Bytes classAndHierarchyDescriptor, final Fields fields,
			final Methods methods, final Attributes attributes)
	{
		this.prologue = prologue;
		this.minorVersion = minorVersion;
		this.majorVersion = majorVersion;
		this.constantPool = constantPool;
		this.modifiers = modifiers;
		this.name = name;
		this.superClass = superClass;
		this.interfaces = interfaces;
		this.classAndHierarchyDescriptor = classAndHierarchyDescriptor;
		this.fields = fields;
		this.methods = methods;
		this.attributes = attributes;
	}

	public Bytes getPrologue() {
		return prologue;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public ConstantPool getConstantPool() {
		return constantPool;
	}

	public int getModifiers() {
		return modifiers;
	}

	public String getName() {
		return name;
	}

	public String getSuperClass() {
		return superClass;
	}

	public List<String> getInterfaces() {
		return interfaces;
	}

	public Bytes getClassAndHierarchyDescriptor() {
		return classAndHierarchyDescriptor;
	}

	public Fields getFields() {
		return fields;
	}

	public Methods getMethods() {
		return methods;
	}

	public Attributes getAttributes() {
		return attributes;
	}

	/**
	 * Each step reads from where the previous one stopped, so these calls must stay in file layout
	 * order; reordering them would misread every later section. The method fails with
	 * FormatException when a read fails or a pool index does not resolve.
	 */
	public static ClassFile read(final ByteSequence sequence) throws FormatException {
		final ByteStream stream = sequence.openStream();

		// Start parsing
		Mark mark = stream.mark();
		final int magic = stream.readInt("class file magic");
		if (magic != CLASS_FILE_MAGIC) {
			throw new FormatException(mark, "Invalid class file magic " + Integer.toHexString(magic));
		}
		final int minorVersion = stream.readUShort("minor version");
		final int majorVersion = stream.readUShort("major version");
		// The minor version is not checked. Only a major version above 63 is refused, and the
		// error is reported at the mark taken at the start of the file.
		if (majorVersion > MAX_SUPPORTED_VERSION) {
			throw new FormatException(mark, "Unsupported major version " + majorVersion + ", only " +
					MAX_SUPPORTED_VERSION + " is supported");
		}
		// The mark is still at offset 0, so the prologue is exactly the 8 header bytes: magic 4,
		// minor 2, major 2.
		final ByteSequence prologue = mark.getMarkedBytes();

		final ConstantPool constantPool = ConstantPool.parse(stream);
		// Taking a new mark after the pool makes the descriptor slice start at the access flags,
		// so it leaves the pool out.
		mark = stream.mark();

		final int modifiers = stream.readUShort("access flags");

		Mark currentMark = stream.mark();
		final int thisClass = stream.readUShort("this class");
		final String name;
		try {
			name = constantPool.get(Constants.CLASS, thisClass);
		} catch (PoolAccessException ex) {
			throw new FormatException(currentMark, "Invalid name index " + thisClass);
		}
		currentMark = stream.mark();

		final int superName = stream.readUShort("super class");
		final String superClass;
		try {
			// An index of 0 means there is no superclass; it becomes null without a pool lookup.
			// Any other index must resolve to a class constant.
			superClass = superName == 0 ? null : constantPool.get(Constants.CLASS, superName);
		} catch (PoolAccessException ex) {
			throw new FormatException(currentMark, "Invalid superclass index " + superName, ex);
		}

		final int interfaceCount = stream.readUShort("interface count");
		final List<String> interfaces = new ArrayList<>(interfaceCount);
		// Each interface entry gets its own mark, so a bad index is reported at that entry's two
		// bytes, with both its list position and its pool index.
		for (int i = 0; i < interfaceCount; i++) {
			currentMark = stream.mark();
			final int interfaceIndex = stream.readUShort("implemented interface");
			try {
				interfaces.add(constantPool.get(Constants.CLASS, interfaceIndex));
			} catch (PoolAccessException ex) {
				throw new FormatException(currentMark,
						"Invalid implemented interface number " + i + ", pool index " + interfaceIndex, ex);
			}
		}
		final ByteSequence classAndHierarchyDescriptor = mark.getMarkedBytes();

		final Fields fields = Fields.read(stream, constantPool);
		final Methods methods = Methods.read(stream, constantPool);
		final Attributes attributes = Attributes.read(stream, constantPool);
		// The sections above must use up every byte; bytes left after the class attributes count
		// as malformed input.
		stream.verifyEof();
		return new ClassFile(prologue, minorVersion, majorVersion, constantPool, modifiers, name, superClass,
				interfaces, classAndHierarchyDescriptor, fields, methods, attributes);
	}
}
