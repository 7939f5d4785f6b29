/*
 * Routes every method event of a class to a list of pluggable consumers and forwards whatever they
 * decline to a MethodInjector, which is the delegate visitor. visitClass must run first to build
 * one consumer per factory. For each method, visitMethod resets the per-method state and lets one
 * consumer claim the whole method; failing that, visitCode lets one claim just the code, and later
 * events go only to that claimant, otherwise each consumer is offered the event in array order
 * until one accepts it. Each instruction visit also advances a running bytecode offset that is
 * checked against the ClassReaderVerifier. Any consumed event marks the class modified.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.TypePath;

import valvirel.core.recompiler.asm.AdditionalOpcodes;

/**
 * Bytecode method instruction visitor. Delegates instruction processing
 * to method/instruction visitor consumers that will handle particular
 * instructions/attributes.
 */
@SuppressWarnings("Duplicates")
final class RecompilerMethodVisitor extends MethodVisitor implements AdditionalOpcodes {
	/**
	 * Owning class visitor: supplies the ClassReaderVerifier and receives markModified whenever a
	 * consumer takes an event.
	 */
	private final RecompilerClassVisitor classVisitor;
	/**
	 * Entries may be null; the factory at index i fills consumers[i].
	 */
	private final MethodConsumerFactory[] consumerFactories;
	/**
	 * Filled by visitClass in factory order, so array order is priority order: when no claimant
	 * exists, the lowest index that accepts an event wins and later consumers never see it.
	 */
	private final MethodConsumer[] consumers;
	/**
	 * Set when a consumer claims the whole method in visitMethod; from then on every event of that
	 * method, annotations and visitEnd included, goes to it alone.
	 */
	private MethodConsumer methodConsumer;
	/**
	 * Set in visitCode only while methodConsumer is null; it routes frame, instruction, label,
	 * debug and maxs events, but not annotations or visitEnd.
	 */
	private MethodConsumer codeConsumer;
	private ClassReaderVerifier classReader;
	/**
	 * Starts at -1 so the first visitMethod makes it 0; it indexes the reader's per-method data,
	 * so visitMethod must be called exactly once per method, in class-file order.
	 */
	private int methodIndex = -1;
	/**
	 * Integer.MIN_VALUE in this field and the next means no instruction has been verified yet in
	 * the current method.
	 */
	private int currentOpcodeOffset;
	private int currentOpcodeLength;

	RecompilerMethodVisitor(final MethodConsumerFactory[] consumerFactories, final RecompilerClassVisitor classVisitor,
							final boolean computeMaxs, final boolean computeFrames) {
		// The delegate is a fresh MethodInjector, so every super.visitX call below forwards an
		// unconsumed event to it; getInjector relies on this to cast mv back.
		super(Opcodes.ASM9, new MethodInjector(classVisitor, computeMaxs, computeFrames));
		this.consumerFactories = consumerFactories;
		this.consumers = new MethodConsumer[consumerFactories.length];
		this.classVisitor = classVisitor;
		this.classReader = classVisitor.getClassReader();
	}

	private MethodInjector getInjector() {
		return (MethodInjector) this.mv;
	}

	ClassReaderVerifier getClassReader() {
		return this.classReader;
	}

	/**
	 * Must run before the first visitMethod; until then every consumer slot is null and all events
	 * pass straight to the injector. A null factory or a null consumer leaves its slot null, and
	 * every loop below skips null slots. Each consumer gets this visitor back so it can query the
	 * current method and instruction offset.
	 */
	void visitClass() {
		for(int i = 0; i < this.consumerFactories.length; i++) {
			final MethodConsumerFactory factory = this.consumerFactories[i];
			if(factory != null) {
				final MethodConsumer consumer = factory.getMethodConsumerFor(this.classVisitor);
				this.consumers[i] = consumer;
				if(consumer != null) {
					consumer.setReentrantMethodVisitor(this);
				}
			}
		}
	}

	/**
	 * Clears both claimants so a claim never carries into the next method, advances methodIndex
	 * and resets the offset sentinel before the injector is set up.
	 */
	private void resetForNextMethod(final MethodVisitor visitor, final int access, final String name,
									final String descriptor) {
		this.methodConsumer = null;
		this.codeConsumer = null;
		this.methodIndex++;
		this.currentOpcodeOffset = Integer.MIN_VALUE;
		this.currentOpcodeLength = Integer.MIN_VALUE;

		final int maxStack;
		final int maxLocals;
		// Abstract and native methods have no code, so their maxs come from the descriptor.
		if((access & Opcodes.ACC_ABSTRACT) == 0 && (access & Opcodes.ACC_NATIVE) == 0 || name.equals("<clinit>")) {
			// Because && binds tighter than ||, a method named <clinit> always takes the reader's
			// values, whatever its access flags.
			maxStack = this.classReader.getMaxStack(this.methodIndex);
			maxLocals = this.classReader.getMaxLocals(this.methodIndex);
		}
		else {
			maxStack = 0;
			// Type.getArgumentsAndReturnSizes packs the argument size, counting one slot for an
			// implicit this, above the two low bits that hold the return size. For "(JI)V": 1 + 2
			// + 1 = 4 and return 0, so the packed value is 16 and 16 >> 2 gives 4 locals.
			maxLocals = Type.getArgumentsAndReturnSizes(descriptor) >> 2; // ignore return type
		}

		// The injector is given the method and its maxs before any consumer is offered the method.
		getInjector().visitMethod(visitor, access, name, descriptor, maxStack, maxLocals);
	}

	/**
	 * Offers the method to each non-null consumer in order, handing each one the injector just
	 * before its consumeMethod call; the first that returns true becomes methodConsumer and the
	 * rest are not asked at all.
	 */
	void visitMethod(final MethodVisitor visitor, final int access, final String name, final String descriptor,
					 final String signature, final String[] exceptions) {
		this.resetForNextMethod(visitor, access, name, descriptor);

		boolean result = false;
		for(int i = 0; i < this.consumers.length; i++) {
			if(result) {
				break;
			}
			final MethodConsumer consumer = this.consumers[i];
			if(consumer != null) {
				consumer.setInjector(getInjector());
				result = consumer.consumeMethod(access, name, descriptor, signature, exceptions);
				if(result) {
					this.methodConsumer = consumer;
				}
			}
		}
		if(result) {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Consumers are notified first, in array order, and the injector last.
	 */
	void visitClassEnd() {
		for(int i = 0 ; i < this.consumers.length; i++) {
			final MethodConsumer consumer = this.consumers[i];
			if(consumer != null) {
				consumer.visitClassEnd();
			}
		}
		getInjector().visitClassEnd();
	}

	/**
	 * At most one of the two is non-null, because visitCode sets codeConsumer only when
	 * methodConsumer is null; the method claimant is checked first anyway.
	 */
	private MethodConsumer getMethodOrCodeConsumer() {
		return this.methodConsumer != null ? this.methodConsumer : this.codeConsumer;
	}

	/**
	 * The offset grows by the previous instruction's length as reported by the reader: the first
	 * call checks offset 0; if the reader reports length 1, the next call checks 1, and if that
	 * reports 3, the one after checks 4. This only stays aligned if visit calls arrive in bytecode
	 * order with one call per instruction, which is why labels, frames, line numbers and try-catch
	 * blocks never call it.
	 */
	private void verifyOpcode() {
		// Advance to the next instruction offset and verify the opcode found there.
		if(this.currentOpcodeOffset == Integer.MIN_VALUE) {
			this.currentOpcodeOffset = 0;
		}
		else {
			this.currentOpcodeOffset += this.currentOpcodeLength;
		}

		this.currentOpcodeLength = this.classReader.verifyOpcode(this.methodIndex, this.currentOpcodeOffset);
		getInjector().nextInstruction(this.methodIndex, this.currentOpcodeOffset, this.currentOpcodeLength);
	}

	/**
	 * Returns -1 before the first visitMethod.
	 */
	public int getCurrentMethod() {
		return this.methodIndex;
	}

	/**
	 * Returns 0 both before the first instruction of a method and at that first instruction.
	 */
	int getCurrentInstruction() {
		if(this.currentOpcodeOffset != Integer.MIN_VALUE) {
			return this.currentOpcodeOffset;
		}
		else {
			return 0;
		}
	}

	/**
	 * Shared dispatch pattern: with no method claimant, consumers are tried in order until one
	 * returns a non-null visitor; with a claimant, only it is asked. A null result falls back to
	 * the injector, and a non-null one marks the class modified. codeConsumer is not consulted
	 * here.
	 */
	@Override
	public AnnotationVisitor visitAnnotationDefault() {
		AnnotationVisitor visitor = null;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && visitor == null; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					visitor = consumer.consumeAnnotationDefault();
				}
			}
		}
		else {
			visitor = this.methodConsumer.consumeAnnotationDefault();
		}

		if(visitor == null) {
			visitor = super.visitAnnotationDefault();
		}
		else {
			this.classVisitor.markModified();
		}
		return visitor;
	}

	/**
	 * Same dispatch as visitAnnotationDefault; a consumer returning a visitor keeps the annotation
	 * from the injector.
	 */
	@Override
	public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
		AnnotationVisitor visitor = null;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && visitor == null; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					visitor = consumer.consumeAnnotation(descriptor, visible);
				}
			}
		}
		else {
			visitor = this.methodConsumer.consumeAnnotation(descriptor, visible);
		}

		if(visitor == null) {
			visitor = super.visitAnnotation(descriptor, visible);
		}
		else {
			this.classVisitor.markModified();
		}
		return visitor;
	}

	@Override
	public AnnotationVisitor visitTypeAnnotation(final int typeRef, final TypePath typePath, final String descriptor,
												 final boolean visible) {
		// A null descriptor returns null at once: no consumer or the injector sees the event and
		// the class is not marked modified.
		if(descriptor == null) {
			return null;
		}

		AnnotationVisitor visitor = null;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && visitor == null; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					visitor = consumer.consumeTypeAnnotation(typeRef, typePath, descriptor, visible);
				}
			}
		}
		else {
			visitor = this.methodConsumer.consumeTypeAnnotation(typeRef, typePath, descriptor, visible);
		}

		if(visitor == null) {
			visitor = super.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
		}
		else {
			this.classVisitor.markModified();
		}
		return visitor;
	}

	/**
	 * Same dispatch as visitAnnotation, keyed additionally by parameter index.
	 */
	@Override
	public AnnotationVisitor visitParameterAnnotation(final int parameter, final String descriptor,
													  final boolean visible) {
		AnnotationVisitor visitor = null;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && visitor == null; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					visitor = consumer.consumeParameterAnnotation(parameter, descriptor, visible);
				}
			}
		}
		else {
			visitor = this.methodConsumer.consumeParameterAnnotation(parameter, descriptor, visible);
		}

		if(visitor == null) {
			visitor = super.visitParameterAnnotation(parameter, descriptor, visible);
		}
		else {
			this.classVisitor.markModified();
		}
		return visitor;
	}

	/**
	 * Returning true from consumeAttribute means the attribute is taken and is not forwarded to
	 * the injector.
	 */
	@Override
	public void visitAttribute(final Attribute attribute) {
		boolean result = false;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeAttribute(attribute);
				}
			}
		}
		else {
			result = this.methodConsumer.consumeAttribute(attribute);
		}

		if(!result) {
			super.visitAttribute(attribute);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * The consumer that accepts here becomes codeConsumer only when there is no method claimant;
	 * with a method claimant, its answer only decides whether the injector also sees visitCode.
	 */
	@Override
	public void visitCode() {
		boolean result = false;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeCode();
					if(result) {
						this.codeConsumer = consumer;
					}
				}
			}
		}
		else {
			result = this.methodConsumer.consumeCode();
		}

		if(!result) {
			super.visitCode();
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Frames are not instructions, so the offset is not advanced; from here on routing uses
	 * whichever claimant exists.
	 */
	@Override
	public void visitFrame(final int type, final int nLocal, final Object[] local, final int nStack,
						   final Object[] stack) {
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeFrame(type, nLocal, local, nStack, stack);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeFrame(type, nLocal, local, nStack, stack);
		}

		if(!result) {
			super.visitFrame(type, nLocal, local, nStack, stack);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * verifyOpcode runs before any consumer sees the instruction, so even consumed instructions
	 * advance the offset; skipping it would leave every later instruction checked at the wrong
	 * offset.
	 */
	@Override
	public void visitInsn(final int opcode) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeInsn(opcode);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeInsn(opcode);
		}

		if(!result) {
			super.visitInsn(opcode);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	@Override
	public void visitIntInsn(final int opcode, final int operand) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeIntInsn(opcode, operand);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeIntInsn(opcode, operand);
		}

		if(!result) {
			super.visitIntInsn(opcode, operand);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	@Override
	public void visitVarInsn(final int opcode, final int var) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeVarInsn(opcode, var);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeVarInsn(opcode, var);
		}

		if(!result) {
			super.visitVarInsn(opcode, var);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	@Override
	public void visitTypeInsn(final int opcode, final String type) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeTypeInsn(opcode, type);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeTypeInsn(opcode, type);
		}

		if(!result) {
			super.visitTypeInsn(opcode, type);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	@Override
	public void visitFieldInsn(final int opcode, final String owner, final String name, final String descriptor) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeFieldInsn(opcode, owner, name, descriptor);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeFieldInsn(opcode, owner, name, descriptor);
		}

		if(!result) {
			super.visitFieldInsn(opcode, owner, name, descriptor);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Declared final so no subclass can route calls through the form without the isInterface flag.
	 */
	@Override
	@SuppressWarnings("deprecation")
	@Deprecated
	public final void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor) {
		// Only the variant with the isInterface flag is supported.
		throw RecompilerError.invalidState("ASM4 version of visitMethodInsn is being called by ASM5+ API");
	}

	/**
	 * Same verify-then-dispatch pattern as visitInsn; isInterface is passed through unchanged to
	 * consumers and the injector.
	 */
	@Override
	public void visitMethodInsn(final int opcode, final String owner, final String name, final String descriptor,
								final boolean isInterface) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeMethodInsn(opcode, owner, name, descriptor, isInterface);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeMethodInsn(opcode, owner, name, descriptor, isInterface);
		}

		if(!result) {
			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * The bootstrap arguments array is passed unchanged to the consumers and the injector.
	 */
	@Override
	public void visitInvokeDynamicInsn(final String name, final String descriptor, final Handle bsm,
									   final Object... bsmArgs) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
		}

		if(!result) {
			super.visitInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * The reader checks the jump against its target label before the offset advances to this
	 * instruction.
	 */
	private void verifyJumpInsn(final int opcode, final Label label) {
		this.classReader.verifyJumpInsn(opcode, label);
		verifyOpcode();
	}

	@Override
	public void visitJumpInsn(final int opcode, final Label label) {
		verifyJumpInsn(opcode, label);
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeJumpInsn(opcode, label);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeJumpInsn(opcode, label);
		}

		if(!result) {
			super.visitJumpInsn(opcode, label);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Labels occupy no bytecode, so no verification or offset step happens here.
	 */
	@Override
	public void visitLabel(final Label label) {
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeLabel(label);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeLabel(label);
		}

		if(!result) {
			super.visitLabel(label);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * The offset step comes from the length the reader reports, so the different widths of
	 * constant-load instructions need no handling here.
	 */
	@Override
	public void visitLdcInsn(final Object value) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeLdcInsn(value);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeLdcInsn(value);
		}

		if(!result) {
			super.visitLdcInsn(value);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * As with other instructions, the next offset uses the reader-reported length of this
	 * increment instruction.
	 */
	@Override
	public void visitIincInsn(final int var, final int increment) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeIincInsn(var, increment);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeIincInsn(var, increment);
		}

		if(!result) {
			super.visitIincInsn(var, increment);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	private void verifySwitchInsn(final Label dflt, final Label[] labels) {
		// Switch targets are not checked; only the opcode is verified.
		verifyOpcode();
	}

	/**
	 * The next offset depends on the length the reader reports for the switch, which covers its
	 * padding and jump table.
	 */
	@Override
	public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label... labels) {
		verifySwitchInsn(dflt, labels);
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeTableSwitchInsn(min, max, dflt, labels);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeTableSwitchInsn(min, max, dflt, labels);
		}

		if(!result) {
			super.visitTableSwitchInsn(min, max, dflt, labels);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Same handling as visitTableSwitchInsn; the keys array is passed through unchanged.
	 */
	@Override
	public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
		verifySwitchInsn(dflt, labels);
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeLookupSwitchInsn(dflt, keys, labels);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeLookupSwitchInsn(dflt, keys, labels);
		}

		if(!result) {
			super.visitLookupSwitchInsn(dflt, keys, labels);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Same verify-then-dispatch pattern as visitInsn.
	 */
	@Override
	public void visitMultiANewArrayInsn(final String descriptor, final int numDimensions) {
		verifyOpcode();
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeMultiANewArrayInsn(descriptor, numDimensions);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeMultiANewArrayInsn(descriptor, numDimensions);
		}

		if(!result) {
			super.visitMultiANewArrayInsn(descriptor, numDimensions);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	private void verifyTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
		// Currently not implemented.
	}

	/**
	 * Try-catch entries occupy no bytecode, so the offset is not advanced.
	 */
	@Override
	public void visitTryCatchBlock(final Label start, final Label end, final Label handler, final String type) {
		verifyTryCatchBlock(start, end, handler, type);
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeTryCatchBlock(start, end, handler, type);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeTryCatchBlock(start, end, handler, type);
		}

		if(!result) {
			super.visitTryCatchBlock(start, end, handler, type);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Label.getOffset throws IllegalStateException when a label's position has not been resolved;
	 * such entries return early, so neither consumers nor the injector see them and the class is
	 * not marked modified.
	 */
	@Override
	public void visitLocalVariable(final String name, final String descriptor, final String signature,
								   final Label start, final Label end, final int index) {
		try {
			// Local variables whose labels have not been resolved are dropped.
			start.getOffset();
			end.getOffset();
		}
		catch(IllegalStateException ignored) {
			return;
		}

		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeLocalVariable(name, descriptor, signature, start, end, index);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeLocalVariable(name, descriptor, signature, start, end, index);
		}

		if(!result) {
			super.visitLocalVariable(name, descriptor, signature, start, end, index);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Line numbers occupy no bytecode, so the offset is not advanced.
	 */
	@Override
	public void visitLineNumber(final int line, final Label start) {
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if(methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeLineNumber(line, start);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeLineNumber(line, start);
		}

		if(!result) {
			super.visitLineNumber(line, start);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * These are the maxs the visit reports; the injector already got the reader's values in
	 * resetForNextMethod.
	 */
	@Override
	public void visitMaxs(final int maxStack, final int maxLocals) {
		boolean result = false;
		final MethodConsumer methodOrCodeConsumer = getMethodOrCodeConsumer();
		if (methodOrCodeConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeMaxs(maxStack, maxLocals);
				}
			}
		}
		else {
			result = methodOrCodeConsumer.consumeMaxs(maxStack, maxLocals);
		}

		if(!result) {
			super.visitMaxs(maxStack, maxLocals);
		}
		else {
			this.classVisitor.markModified();
		}
	}

	/**
	 * Like the annotation events, only methodConsumer is consulted here, not codeConsumer; both
	 * claimants stay set until the next visitMethod clears them.
	 */
	@Override
	public void visitEnd() {
		boolean result = false;
		if(this.methodConsumer == null) {
			for(int i = 0; i < this.consumers.length && !result; i++) {
				final MethodConsumer consumer = this.consumers[i];
				if(consumer != null) {
					result = consumer.consumeEnd();
				}
			}
		}
		else {
			result = this.methodConsumer.consumeEnd();
		}

		if(!result) {
			super.visitEnd();
		}
		else {
			this.classVisitor.markModified();
		}
	}
}
