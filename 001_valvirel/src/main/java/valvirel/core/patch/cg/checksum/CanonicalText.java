package valvirel.core.patch.cg.checksum;

import java.util.Arrays;

import valvirel.core.patch.cg.bytes.ByteSequence;
import valvirel.core.patch.cg.bytes.ByteStream;
import valvirel.core.patch.cg.bytes.Bytes;
import valvirel.core.patch.cg.bytes.FormatException;
import valvirel.core.patch.cg.bytes.Mark;
import valvirel.core.patch.cg.classfile.Attribute;
import valvirel.core.patch.cg.classfile.ClassFile;
import valvirel.core.patch.cg.classfile.Field;
import valvirel.core.patch.cg.classfile.Method;
import valvirel.core.patch.cg.classfile.dynamics.BootstrapMethodTable;
import valvirel.core.patch.cg.constpool.ConstantPool;
import valvirel.core.patch.cg.constpool.PoolAccessException;

/**
 * The canonical text of a class file, the input of the class checksum that a patch variant names.
 * <p>
 * It holds what the class declares and what its methods' code does, with every constant pool reference replaced by
 * the constant's own text and every branch target by the number of the instruction it lands on. So it does not
 * change when the class is compiled again with another constant pool order or other debug attributes (line numbers,
 * local variable tables, source file, stack map frames), and it changes when a declaration or an instruction does.
 */
public final class CanonicalText
{
	public static void createText (ClassFile classFile, CanonicalTextConsumer to) throws FormatException
	{
		ConstantPool cp = classFile.getConstantPool();
		BootstrapMethodTable bms = BootstrapMethodTable.EMPTY;
		Attribute bootstrapMethods = classFile.getAttributes().getAttribute("BootstrapMethods");
		if (bootstrapMethods != null) {
			ByteStream stream = bootstrapMethods.getValue().openStream();
			Mark mark = stream.mark();
			try {
				bms = BootstrapMethodTable.read(stream, cp);
			} catch (IllegalStateException e) {
				throw new FormatException(mark, "Malformed bootstrap methods", e);
			}
		}

		to.append("class,").append(Integer.toString(classFile.getModifiers())).append(',').append(classFile.getName())
				.append(',').append(classFile.getSuperClass() == null ? "" : classFile.getSuperClass());
		for (String name : classFile.getInterfaces()) to.append(',').append(name);
		to.append(';');

		for (Field field : classFile.getFields().getFields()) {
			to.append("field,").append(Integer.toString(accessFlags(field.getRepresentation()))).append(',')
					.append(field.getName()).append(',').append(field.getDescriptor()).append(';');
		}

		for (Method method : classFile.getMethods().getMethods()) {
			to.append("method,").append(Integer.toString(accessFlags(method.getPrologue()))).append(',')
					.append(method.getName()).append(',').append(method.getDescriptor());
			Attribute code = method.getAttributes().getAttribute("Code");
			if (code != null) {
				ByteStream stream = code.getValue().openStream();
				Mark mark = stream.mark();
				try {
					appendCode(stream, cp, bms, to);
				} catch (IllegalArgumentException | IllegalStateException e) {
					throw new FormatException(mark, "Malformed code of " + method.getName() + method.getDescriptor(), e);
				}
			}
			to.append(';');
		}
	}

	private static void appendCode (ByteStream stream, ConstantPool cp, BootstrapMethodTable bms, CanonicalTextConsumer to)
			throws FormatException
	{
		to.append(",stack=").append(Integer.toString(stream.readUShort("max stack")))
				.append(",locals=").append(Integer.toString(stream.readUShort("max locals")));
		ByteSequence code = stream.readBytes("code", stream.readUInt("code length"));

		// first pass: the number of the instruction starting at each offset
		int [] ordinals = new int [code.getByteCount() + 1];
		Arrays.fill(ordinals, -1);
		int count = 0;
		for (ByteStream instructions = code.openStream(); !instructions.atEof(); ) {
			ordinals[instructions.getReadOffset()] = count++;
			readInstruction(instructions, cp, bms, null, null);
		}
		ordinals[code.getByteCount()] = count;

		for (ByteStream instructions = code.openStream(); !instructions.atEof(); ) {
			to.append(' ');
			readInstruction(instructions, cp, bms, ordinals, to);
		}

		for (int handlers = stream.readUShort("exception table length"); handlers > 0; --handlers) {
			to.append(",try@").append(target(ordinals, stream.readUShort("start pc")))
					.append('@').append(target(ordinals, stream.readUShort("end pc")))
					.append(",catch@").append(target(ordinals, stream.readUShort("handler pc"))).append(',');
			int catchType = stream.readUShort("catch type");
			if (catchType == 0) to.append("any");
			else appendConstant(cp, bms, catchType, to);
		}
	}

	/**
	 * Reads one instruction; with a consumer, appends its text: the opcode (ldc_w, goto_w and jsr_w as their short
	 * forms, whose choice depends only on the pool order and the code size) and its operands.
	 */
	private static void readInstruction (ByteStream in, ConstantPool cp, BootstrapMethodTable bms, int [] ordinals,
			CanonicalTextConsumer to) throws FormatException
	{
		int pc = in.getReadOffset();
		int opcode = in.readUByte("opcode");
		int canonical = opcode == LDC_W ? LDC : opcode == GOTO_W ? GOTO : opcode == JSR_W ? JSR : opcode;
		if (to != null) to.append(Integer.toString(canonical));

		if (opcode == LDC) {
			constant(in.readUByte("constant index"), cp, bms, to);
		} else if (opcode == LDC_W || opcode == LDC2_W || (opcode >= GETSTATIC && opcode <= INVOKESTATIC)
				|| opcode == NEW || opcode == ANEWARRAY || opcode == CHECKCAST || opcode == INSTANCEOF) {
			constant(in.readUShort("constant index"), cp, bms, to);
		} else if (opcode == INVOKEINTERFACE || opcode == INVOKEDYNAMIC) {
			constant(in.readUShort("constant index"), cp, bms, to);
			operand(in.readUByte("count"), to);
			in.readUByte("zero");
		} else if (opcode == MULTIANEWARRAY) {
			constant(in.readUShort("constant index"), cp, bms, to);
			operand(in.readUByte("dimensions"), to);
		} else if ((opcode >= IFEQ && opcode <= JSR) || opcode == IFNULL || opcode == IFNONNULL) {
			branch(pc + in.readShort("branch offset"), ordinals, to);
		} else if (opcode == GOTO_W || opcode == JSR_W) {
			branch(pc + in.readInt("branch offset"), ordinals, to);
		} else if (opcode == BIPUSH) {
			operand(in.readByte("byte value"), to);
		} else if (opcode == SIPUSH) {
			operand(in.readShort("short value"), to);
		} else if ((opcode >= ILOAD && opcode <= ALOAD) || (opcode >= ISTORE && opcode <= ASTORE) || opcode == RET
				|| opcode == NEWARRAY) {
			operand(in.readUByte("operand"), to);
		} else if (opcode == IINC) {
			operand(in.readUByte("local index"), to);
			operand(in.readByte("increment"), to);
		} else if (opcode == WIDE) {
			int modified = in.readUByte("wide opcode");
			operand(modified, to);
			operand(in.readUShort("local index"), to);
			if (modified == IINC) operand(in.readShort("increment"), to);
		} else if (opcode == TABLESWITCH || opcode == LOOKUPSWITCH) {
			in.readBytes("switch padding", 3 - pc % 4);
			branch(pc + in.readInt("default offset"), ordinals, to);
			if (opcode == TABLESWITCH) {
				int low = in.readInt("low");
				int high = in.readInt("high");
				operand(low, to);
				for (long i = low; i <= high; ++i) branch(pc + in.readInt("jump offset"), ordinals, to);
			} else {
				for (int pairs = in.readInt("pair count"); pairs > 0; --pairs) {
					operand(in.readInt("match"), to);
					branch(pc + in.readInt("jump offset"), ordinals, to);
				}
			}
		} else if (opcode > LAST_OPCODE) {
			throw new FormatException(in.mark(), "Invalid opcode " + opcode + " at " + pc);
		}
	}

	private static void constant (int index, ConstantPool cp, BootstrapMethodTable bms, CanonicalTextConsumer to) {
		if (to == null) return;
		to.append(',');
		appendConstant(cp, bms, index, to);
	}

	private static void appendConstant (ConstantPool cp, BootstrapMethodTable bms, int index, CanonicalTextConsumer to) {
		try {
			to.append('(');
			ConstantCanonicalText.append(cp.get(index), cp, bms, to);
			to.append(')');
		} catch (PoolAccessException e) {
			throw new IllegalArgumentException("Invalid code reference to pool item " + index, e);
		}
	}

	private static void operand (int value, CanonicalTextConsumer to) {
		if (to != null) to.append(',').append(Integer.toString(value));
	}

	private static void branch (int offset, int [] ordinals, CanonicalTextConsumer to) {
		if (to != null) to.append(",@").append(target(ordinals, offset));
	}

	private static String target (int [] ordinals, int offset) {
		if (offset < 0 || offset >= ordinals.length || ordinals[offset] < 0)
			throw new IllegalArgumentException("Code offset " + offset + " is not the start of an instruction");
		return Integer.toString(ordinals[offset]);
	}

	private static int accessFlags (Bytes declaration) {
		byte [] bytes = new byte [declaration.getByteCount()];
		declaration.copyTo(bytes, 0);
		return (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
	}

	private CanonicalText () {
	}

	private static final int BIPUSH = 0x10, SIPUSH = 0x11, LDC = 0x12, LDC_W = 0x13, LDC2_W = 0x14;
	private static final int ILOAD = 0x15, ALOAD = 0x19, ISTORE = 0x36, ASTORE = 0x3A, IINC = 0x84;
	private static final int IFEQ = 0x99, GOTO = 0xA7, JSR = 0xA8, RET = 0xA9, TABLESWITCH = 0xAA, LOOKUPSWITCH = 0xAB;
	private static final int GETSTATIC = 0xB2, INVOKESTATIC = 0xB8, INVOKEINTERFACE = 0xB9, INVOKEDYNAMIC = 0xBA;
	private static final int NEW = 0xBB, NEWARRAY = 0xBC, ANEWARRAY = 0xBD, CHECKCAST = 0xC0, INSTANCEOF = 0xC1;
	private static final int WIDE = 0xC4, MULTIANEWARRAY = 0xC5, IFNULL = 0xC6, IFNONNULL = 0xC7, GOTO_W = 0xC8, JSR_W = 0xC9;
	private static final int LAST_OPCODE = JSR_W;
}
