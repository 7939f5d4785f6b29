/*
 * Implements the taint lookup, switch and mutation interfaces with answers that report no
 * tainting. Queries say nothing is tainted, the switch reports everything disabled, and setters
 * and updaters do nothing. The string factories just build a plain String from their input. The
 * shared INSTANCE can be handed out wherever a tainting service is needed but tainting is off, so
 * callers need no null checks on the service itself.
 */
package valvirel.core.tainting;

import java.util.EnumSet;

/**
 * A tainting service that does nothing
 */
public class NoopTaintingService implements TaintInformationService, TaintSwitch, TaintingService {
	
	/**
	 * Built once from TaintCapabilities.none() and returned by getTaintCapabilities, so every call
	 * sees the same object.
	 */
	private static final TaintCapabilities CAPABILITIES = TaintCapabilities.none();
	
	/**
	 * Holds no state, so one shared instance can serve any number of callers.
	 */
	public static final NoopTaintingService INSTANCE = new NoopTaintingService();
	
	//
	// TaintInformationService
	//
	
	@Override
	public TaintData[] getTaintData(String s) {
		// Null stands for no taint data. The concat trampoline's isTainted check treats a null
		// result as untainted, so with this service every argument goes through the default concat
		// handle.
		return null;
	}

	@Override
	public TaintData[] getTaintData(byte[] b) {
		return null;
	}

	@Override
	public TaintData[] getTaintData(char[] c) {
		return null;
	}

	@Override
	public TaintData[] getTaintData(StringBuffer b) {
		return null;
	}

	@Override
	public TaintData[] getTaintData(StringBuilder b) {
		return null;
	}

	@Override
	public boolean isTainted(String s) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(String s) {
		// Always the inverse of isTainted, so every String is reported untainted here.
		return true;
	}

	@Override
	public boolean isTainted(byte[] b) {
		return false;
	}

	@Override
	public boolean isNotTainted(byte[] b) {
		return true;
	}
	
	@Override
	public boolean isTainted(char[] c) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(char[] c) {
		return true;
	}
	
	@Override
	public boolean isTainted(StringBuffer b) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(StringBuffer b) {
		return true;
	}
	
	@Override
	public boolean isTainted(StringBuilder b) {
		return false;
	}
	
	@Override
	public boolean isNotTainted(StringBuilder b) {
		return true;
	}

	//
	// TaintSwitch
	//

	@Override
	public boolean isTaintingEnabled() {
		// Reports tainting off regardless of any earlier setTaintingEnabled call, since the
		// setters below keep no state.
		return false;
	}

	@Override
	public boolean isTaintSourceEnabled(TaintSource source) {
		return false;
	}

	@Override
	public void setTaintingEnabled(final EnumSet<TaintSource> sources) {
	}

	@Override
	public void setTaintingDisabled(final EnumSet<TaintSource> sources) {
	}
	
	//
	// TaintingService
	//

	@Override
	public String newTaintedString(String s, TaintData[] taintData) {
		// Returns the same instance unchanged, and the taint data is dropped.
		return s;
	}

	@Override
	public String newTaintedString(char[] c, TaintData[] taintData) {
		// new String(char[]) copies the array, so later writes to c do not affect the result. The
		// taint data is ignored.
		return new String(c);
	}

	@Override
	public String newTaintedString(String s, TaintData taintData) {
		return s;
	}

	@Override
	public String newTaintedString(char[] c, int offset, int count, TaintData[] taintData) {
		// Bounds are checked by the String constructor: a negative offset or count, or offset +
		// count beyond c.length, throws IndexOutOfBoundsException.
		return new String(c, offset, count);
	}

	/**
	 * Nothing is ever stored, so there is nothing to clear.
	 */
	@Override
	public void clearTaintData(String s) {
	}

	@Override
	public void setTaintDataDeprecated(String s, TaintData[] taintData) {
	}

	@Override
	public String toTaintedString(char[] c, int offset, int count) {
		return new String(c, offset, count);
	}

	@Override
	public void setTaintData(byte[] b, TaintData[] taintData) {
	}

	@Override
	public void setTaintData(byte[] b, int offset, int count, TaintData taintData) {
	}

	@Override
	public void updateTaintData(byte[] b, int index, TaintData[] srcTaintData, int srcOffset, int size) {
	}

	@Override
	public void setTaintData(char[] c, TaintData[] taintData) {
	}
	
	@Override
	public void setTaintData(char[] c, int offset, int count, TaintData taintData) {
	}

	@Override
	public void updateTaintData(char[] c, int index, TaintData[] srcTaintData, int srcOffset, int size) {
	}

	@Override
	public void setTaintData(StringBuffer b, TaintData[] taintData) {
	}

	@Override
	public void updateTaintData(StringBuffer b, TaintData[] taintData, TaintData[] newTaintData) {
	}

	@Override
	public void setTaintData(StringBuilder b, TaintData[] taintData) {
	}

	@Override
	public void updateTaintData(StringBuilder b, TaintData[] taintData, TaintData[] newTaintData) {
	}

	@Override
	public int maxTaintDataLength() {
		// Returns -1, a value no real length can equal.
		return -1;
	}

	@Override
	public TaintCapabilities getTaintCapabilities() {
		return CAPABILITIES;
	}
}
