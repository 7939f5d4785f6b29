package renlera.core;

import renlera.api.core.ArmrRule;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.armr.patch.CodeImpl;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.cef.CefSeverity;
import valvirel.core.metrics.Metrics;
import valvirel.core.recompiler.RecompilerClassWriter;
import valvirel.otel.Attributes;

/**
 * ArmrEvent is the API for sending data from patches to Renlera's reporting system.
 */
public class ArmrEvent {

	public interface EventSink {
		void processEvent(ArmrRuleEvent event);
	}

	/**
	 * The event sink is the place where we send events to for further processing. At a minimum, any add-on that is
	 * generating events should set a custom event sink. Without a custom event sink, these events will be dropped.
	 */
	private static volatile EventSink eventSink = new EventSink() {
		@Override
		public void processEvent(ArmrRuleEvent event) {

		}
	};

	private ArmrRuleEvent event;

	/**
	 * Create a new ArmrEvent with severity {@link CefSeverity#LOW}. A null name is replaced by "Unknown Event".
	 * @param eventName the name of the event
	 * @return the new event, or null if no code block is currently running.
	 */
	public static ArmrEvent load(String eventName) {
		return makeEvent(eventName, CefSeverity.LOW);
	}

	/**
	 * Create a new ArmrEvent with a numeric severity level.
	 *
	 * By default, events without a severity level set are considered low.
	 *
	 * @param eventName the name of the event
	 * @param severityLevel severity level from 0-10
	 */
	public static ArmrEvent load(String eventName, int severityLevel) {
		return makeEvent(eventName, CefSeverity.fromInt(severityLevel));
	}

	/**
	 * Create a new ArmrEvent with a severity level given as a string, like "Low" or "Very-High".
	 *
	 * By default, events without a severity level set are considered low.
	 *
	 * @param eventName the name of the event
	 * @param severityLevel severity level as a string
	 */
	public static ArmrEvent load(String eventName, String severityLevel) {
		return makeEvent(eventName, CefSeverity.fromString(severityLevel));
	}

	private static ArmrEvent makeEvent(String eventName, CefSeverity severity) {
		eventName = eventName == null ? "Unknown Event" : eventName;
		var armrEventName = CefEventType.fromString(eventName);
		var block = CodeBlockTrampoline.currentCodeImpl();
		if (block == null) {
			return null;
		}
		return new ArmrEvent(block.getArmrPatch(), armrEventName, severity);
	}

	private ArmrEvent(ArmrRule patch, CefEventType eventName, CefSeverity severityLevel) {
		this.event = new ArmrRuleEvent(patch, eventName, severityLevel);
	}

	/**
	 * User extensions provide a place for any custom data you wish to include in an event.
	 * An extension is simply a name/value pair.
	 *
	 * @param key The key for the extension
	 * @param value The value of the extension.
	 */
	public void addExtension(String key, String value) {
		this.event.addUserExtension(key, value);
	}

	/**
	 * Finalize this event. Once you have called this method, you should not
	 * edit the event any further. The event is handed to the current event sink.
	 *
	 * @see EventSink#processEvent(ArmrRuleEvent) processEvent
	 */
	public void commit() {
		eventSink.processEvent(this.event);
	}

	/**
	 * Append an extension to the event request with "eventType" as the name and the
	 * name of the event as the value ONLY IF the event name given
	 * to a patch*Event method does not match the event type of this event.
	 */
	private void appendEventNameIfDoesNotMatchEventType(String eventName, CefEventType correctEventName) {
		if (eventName == null) {
			return;
		}
		CefEventType eventType = CefEventType.fromString(eventName);
		if (eventType == correctEventName) {
			return;
		}
		this.event.addSystemExtension("eventType", eventName);
	}

	/**
	 * Creates an event with the given event type, keeping the given name as an extension if it differs.
	 */
	private static ArmrEvent makeCorrectPatchEvent(String patchName, CefSeverity severityLevel, CefEventType ideallyCorrectEventName) {
		var block = CodeBlockTrampoline.currentCodeImpl();
		if (block == null) {
			return null;
		}
		var e = new ArmrEvent(block.getArmrPatch(), ideallyCorrectEventName, severityLevel);
		e.appendEventNameIfDoesNotMatchEventType(patchName, ideallyCorrectEventName);
		return e;
	}

	/**
	 * only call this from inside your patch.load()
	 */
	public static ArmrEvent patchLinkEvent(String patchName) {
		return makeCorrectPatchEvent(patchName, CefSeverity.LOW, CefEventType.LINK_RULE);
	}

	/**
	 * only call this from inside your patch.load()
	 */
	public static ArmrEvent patchLinkEvent(String patchName, int severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromInt(severityLevel), CefEventType.LINK_RULE);
	}

	/**
	 * only call this from inside your patch.load()
	 */
	public static ArmrEvent patchLinkEvent(String patchName, String severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromString(severityLevel), CefEventType.LINK_RULE);
	}

	/**
	 * only call this from inside your patch's methods other than load() and unload()
	 */
	public static ArmrEvent patchExecuteEvent(String patchName) {
		return makeCorrectPatchEvent(patchName, CefSeverity.LOW, CefEventType.EXECUTE_RULE);
	}

	/**
	 * only call this from inside your patch's methods other than load() and unload()
	 */
	public static ArmrEvent patchExecuteEvent(String patchName, int severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromInt(severityLevel), CefEventType.EXECUTE_RULE);
	}

	/**
	 * only call this from inside your patch's methods other than load() and unload()
	 */
	public static ArmrEvent patchExecuteEvent(String patchName, String severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromString(severityLevel), CefEventType.EXECUTE_RULE);
	}

	/**
	 * only call this from inside your patch.unload()
	 */
	public static ArmrEvent patchUnlinkEvent(String patchName) {
		return makeCorrectPatchEvent(patchName, CefSeverity.LOW, CefEventType.UNLINK_RULE);
	}

	/**
	 * only call this from inside your patch.unload()
	 */
	public static ArmrEvent patchUnlinkEvent(String patchName, int severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromInt(severityLevel), CefEventType.UNLINK_RULE);
	}

	/**
	 * only call this from inside your patch.unload()
	 */
	public static ArmrEvent patchUnlinkEvent(String patchName, String severityLevel) {
		return makeCorrectPatchEvent(patchName, CefSeverity.fromString(severityLevel), CefEventType.UNLINK_RULE);
	}

	private static class CodeBlockClassVisitor extends ClassVisitor {

		private boolean isCodeImplBytecode;

		CodeBlockClassVisitor(ClassVisitor cv) {
			super(Opcodes.ASM9, cv);
		}

		@Override
		public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
			super.visit(version, access, name, signature, superName, interfaces);
			this.isCodeImplBytecode = "valvirel/core/armr/patch/CodeImpl".equals(superName);
		}

		@Override
		public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
			if (!this.isCodeImplBytecode) {
				// only direct subclasses of CodeImpl are rewritten
				return mv;
			}
			if (name.equals("load") && descriptor.equals("()V")) {
				return new CodeImplMethodVisitor(mv, "patchLinkEvent");
			}
			if (name.equals("unload") && descriptor.equals("()V")) {
				return new CodeImplMethodVisitor(mv, "patchUnlinkEvent");

			}
			return new CodeImplMethodVisitor(mv, "patchExecuteEvent");
		}
	}

	private static class CodeImplMethodVisitor extends MethodVisitor {

		private final String correctArmrEventMethodName;

		CodeImplMethodVisitor(MethodVisitor mv, String correctArmrEventMethodName) {
			super(Opcodes.ASM9, mv);
			this.correctArmrEventMethodName = correctArmrEventMethodName;
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			// redirect ArmrEvent.load calls to the method matching the enclosing patch method
			if (owner.equals("renlera/core/ArmrEvent") && name.equals("load")) {
				super.visitMethodInsn(opcode, owner, this.correctArmrEventMethodName, descriptor, isInterface);
			} else {
				super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
			}
		}
	}

	/**
	 * public api for transforming CodeImpls
	 */
	public static byte[] transformArmrPatch(byte klass[]) {
		ClassReader cr = new ClassReader(klass);
		ClassWriter cw = new RecompilerClassWriter(cr);
		boolean success = false;
		double start = System.nanoTime();
		try {
			cr.accept(new CodeBlockClassVisitor(cw), ClassReader.EXPAND_FRAMES);
			success = true;
			return cw.toByteArray();
		} finally {
			double durationMs = (System.nanoTime() - start) / 1_000_000;
			var attrs = Attributes.of(
				Metrics.RECOMPILER_TYPE, "armr_patch",
				Metrics.CLASS_VERSION, (long) cr.readUnsignedShort(6), // the class file's major version
				Metrics.SUCCESS, success
			);
			Metrics.RECOMPILER_CLASSES_RECOMPILED_COUNTER.add(
				1,
				attrs
			);
			Metrics.RECOMPILER_CLASSES_RECOMPILE_DURATION.record(
				durationMs,
				attrs
			);
		}
	}

	/**
	 * Recipient of events. by default, events are not processed. We assume you're an integrator who wants
	 * to act on these event in some way. Use this method to set which sink will receive events.
	 */
	public static void setEventSink(EventSink sink) {
		ArmrEvent.eventSink = sink;
	}
}
