/*
 * Base for consumers that take part in visiting one method's code. Each consume hook has a default
 * that a subclass overrides to claim the matching event, and every per-instruction hook, the frame
 * hook included, defers to consumeInstructions, so one override covers them all. consumeMethod
 * records the current method's name, descriptor and access flags, which getDataFlowTable later
 * uses to decide whether its cached table must be read again. The injector and reentrant method
 * visitor come in through the package-private setters, and visitClassEnd drops the injector once
 * the class is done.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.TypePath;

import valvirel.core.logging.BuiltInSelfTest;

public abstract class MethodConsumer extends Consumer {

	private MethodInjector mv;
	private RecompilerMethodVisitor recompilerMethod;
	private DataFlowTable dft;

	private int modifierFlags;
	protected String methodName;
	protected String methodDesc;

	protected MethodConsumer(RecompilerClassVisitor cv) {
		super(cv);
	}

	final void setReentrantMethodVisitor(RecompilerMethodVisitor reentrantMethodVisitor) {
		recompilerMethod = reentrantMethodVisitor;
	}

	/**
	 * Reports a self-test failure when no injector has been set. It marks the class modified on
	 * every call, so even a read-only request for the injector flags the class as changed.
	 */
	protected final MethodInjector getInjector() {

		if (mv == null) {
			BuiltInSelfTest.RECOMPILER.fail("Injector not set");
		}
		cv.markModified();

		return mv;
	}

	/**
	 * Relies on consumeMethod having set methodName and methodDesc first. Reading a new method
	 * also goes through getInjector and so marks the class modified.
	 */
	protected DataFlowTable getDataFlowTable() {

		if (dft == null) {
			dft = new DataFlowTable();
		}
		// re-read only when the table belongs to another method
		if (methodName.equals(dft.getMethodName()) == false || methodDesc.equals(dft.getMethodDesc()) == false) {
			dft.readMethod(getReentrantMethod(), getInjector(), modifierFlags, methodName, methodDesc);
		}
		return dft;
	}

	final void setInjector(MethodInjector mv) {
		this.mv = mv;
	}

	public RecompilerMethodVisitor getReentrantMethod() {
		return recompilerMethod;
	}

	/**
	 * @return the currentMethod
	 */
	public int getCurrentMethod() {

		return recompilerMethod.getCurrentMethod();
	}

	/**
	 * @return the currentInstruction
	 */
	public int getCurrentInstruction() {

		return recompilerMethod.getCurrentInstruction();
	}

	/**
	 * Converts the current method and instruction numbers into a byte position in the class file
	 * through the class reader, then returns the byte found there, the instruction's opcode.
	 */
	public int getCurrentOpcode() {

		ClassReaderVerifier cr = getClassReader();
		return cr.readByte(cr.getInstructionIndex(getCurrentMethod(), getCurrentInstruction()));
	}

	/* (non-Javadoc)
	 * @see valvirel.core.recompiler.Consumer#visitClassEnd()
	 */
	@Override
	public void visitClassEnd() {

		super.visitClassEnd();
		// Clearing the injector means getInjector fails until setInjector supplies one for the
		// next class.
		mv = null;
	}

	/**
	 * Overrides should call this so the name, descriptor and flags stay current for
	 * getDataFlowTable.
	 */
	public boolean consumeMethod(int access, String name, String desc, String signature, String[] exceptions) {
		methodName = name;
		methodDesc = desc;
		modifierFlags = access;
		return false;
	}

	public boolean consumeInstructions() {
		return false;
	}

	AnnotationVisitor consumeAnnotationDefault() {
		return null;
	}

	AnnotationVisitor consumeAnnotation(String desc, boolean visible) {
		return null;
	}

	AnnotationVisitor consumeTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
		return null;
	}

	AnnotationVisitor consumeParameterAnnotation(int parameter, String desc, boolean visible) {
		return null;
	}

	boolean consumeAttribute(Attribute attr) {

		return false;
	}

	public boolean consumeCode() {
		return false;
	}

	boolean consumeFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
		return consumeInstructions();
	}

	public boolean consumeInsn(int opcode) {
		return consumeInstructions();
	}

	public boolean consumeIntInsn(int opcode, int operand) {
		return consumeInstructions();
	}

	public boolean consumeVarInsn(int opcode, int var) {
		return consumeInstructions();
	}

	public boolean consumeTypeInsn(int opcode, String type) {
		return consumeInstructions();
	}

	public boolean consumeFieldInsn(int opcode, String owner, String name, String desc) {
		return consumeInstructions();
	}

	public boolean consumeMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		return consumeInstructions();
	}

	public boolean consumeInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		return consumeInstructions();
	}

	public boolean consumeJumpInsn(int opcode, Label label) {
		return consumeInstructions();
	}

	public boolean consumeLabel(Label label) {
		return consumeInstructions();
	}

	public boolean consumeLdcInsn(Object cst) {
		return consumeInstructions();
	}

	public boolean consumeIincInsn(int var, int increment) {
		return consumeInstructions();
	}

	public boolean consumeTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
		return consumeInstructions();
	}

	public boolean consumeLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		return consumeInstructions();
	}

	public boolean consumeMultiANewArrayInsn(String desc, int dims) {
		return consumeInstructions();
	}

	public boolean consumeTryCatchBlock(Label start, Label end, Label handler, String type) {
		return consumeInstructions();
	}

	public boolean consumeLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
		return consumeInstructions();
	}

	public boolean consumeLineNumber(int line, Label start) {
		return consumeInstructions();
	}

	/**
	 * Unlike the instruction hooks, the maxs and end hooks ignore consumeInstructions and return
	 * false unless overridden.
	 */
	public boolean consumeMaxs(int maxStack, int maxLocals) {
		return false;
	}

	public boolean consumeEnd() {
		return false;
	}
}
