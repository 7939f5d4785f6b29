/*
 * Copies per-character taint from the argument of a String, StringBuilder or StringBuffer
 * constructor onto the object being built. Each initImpl reads the source's TaintData array from
 * the TaintingService and asks TaintDataOperations whether a copy or slice is needed; it stores a
 * result only when one is. Overloads taking char[] or byte[] return at once when primitive arrays
 * cannot carry taint. Byte overloads propagate only when the byte count equals the resulting
 * string length, so positions line up one to one. String targets are written through
 * setTaintDataDeprecated, while builder and buffer targets get a copy sized to their capacity
 * through updateTaintData.
 */
package valvirel.core.tainting;

import java.nio.charset.Charset;

import valvirel.core.tainting.data.TaintDataOperations;
import valvirel.core.trampolines.StringConstructorTrampoline;

/**
 * Propagates taint from constructor arguments to newly created Strings, StringBuilders and StringBuffers.
 */
public class StringConstructorTrampolineImpl extends StringConstructorTrampoline {

	private final TaintingService taintingService;
	private final TaintDataOperations taintDataOps;

	/**
	 * Read once from the service's capabilities when this object is built; every char[] and byte[]
	 * overload checks it first, and a later change in the capabilities is not seen here.
	 */
	private final boolean canTaintPrimitiveArrays;

	public StringConstructorTrampolineImpl(TaintingService taintingService, TaintDataOperations taintDataOps) {
		this.taintingService = taintingService;
		this.taintDataOps = taintDataOps;
		this.canTaintPrimitiveArrays = taintingService.getTaintCapabilities().canTaintPrimitiveArrays();
	}

	// from String
	@Override
	protected final void initImpl(String thisString, String original) {
		TaintData[] td = taintingService.getTaintData(original);
		// A String copy has the same characters as the original, so the source array maps position
		// for position and is copied whole.
		propagateTaintExact(thisString, td);
	}

	// -- from buffers
	@Override
	protected final void initImpl(String thisString, StringBuilder buffer) {
		TaintData[] td = taintingService.getTaintData(buffer);
		// A buffer's taint array follows its capacity rather than its content, so only the entries
		// covering the new string's length are taken.
		propagateTaintFromBuffer(thisString, td);
	}

	@Override
	protected final void initImpl(String thisString, StringBuffer buffer) {
		TaintData[] td = taintingService.getTaintData(buffer);
		propagateTaintFromBuffer(thisString, td);
	}

	// -- from chars[]
	@Override
	protected void initImpl(String thisString, char[] chars) {
		if (!canTaintPrimitiveArrays) return;
		// An empty array gives an empty string, so the taint lookup is skipped.
		if (chars.length > 0) {
			TaintData[] td = taintingService.getTaintData(chars);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, char[] chars, int offset, int count) {
		if (!canTaintPrimitiveArrays) return;
		if (count > 0) {
			TaintData[] td = taintingService.getTaintData(chars);
			// The range [offset, offset + count) is exactly the chars the string was built from;
			// e.g. offset 2 and count 3 give string positions 0..2 the entries at 2, 3 and 4.
			if (taintDataOps.requiresSlice(td, offset, offset + count)) {
				taintingService.setTaintDataDeprecated(thisString, taintDataOps.slice(td, offset, offset + count));
			}
		}
	}

	// -- from bytes[]
	@Override
	protected void initImpl(String thisString, byte[] bytes) {
		if (!canTaintPrimitiveArrays) return;
		// A charset may turn several bytes into one char, so positions only match when the byte
		// count equals the string length; e.g. 6 bytes decoding to 3 chars propagate nothing.
		if (bytes.length > 0 && bytes.length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, int offset) {
		if (!canTaintPrimitiveArrays) return;
		if (bytes.length > 0 && bytes.length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, byte hibyte) {
		if (!canTaintPrimitiveArrays) return;
		if (bytes.length > 0 && bytes.length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, int offset, int length) {
		if (!canTaintPrimitiveArrays) return;
		// The comparison uses the slice length, not the array length; e.g. a 10-byte array with
		// offset 4 and length 3 that yields a 3-char string takes entries 4, 5 and 6.
		if (length > 0 && length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td, offset, offset + length);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, int hibyte, int offset, int length) {
		if (!canTaintPrimitiveArrays) return;
		if (length > 0 && length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td, offset, offset + length);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, String charsetName) {
		if (!canTaintPrimitiveArrays) return;
		if (bytes.length > 0 && bytes.length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, Charset charset) {
		if (!canTaintPrimitiveArrays) return;
		if (bytes.length > 0 && bytes.length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, int offset, int length, String charsetName) {
		if (!canTaintPrimitiveArrays) return;
		if (length > 0 && length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td, offset, offset + length);
		}
	}

	@Override
	protected void initImpl(String thisString, byte[] bytes, int offset, int length, Charset charset) {
		if (!canTaintPrimitiveArrays) return;
		if (length > 0 && length == thisString.length()) {
			TaintData[] td = taintingService.getTaintData(bytes);
			propagateTaintExact(thisString, td, offset, offset + length);
		}
	}

	/**
	 * Nothing is written unless requiresCopy accepts the source array, so the new string otherwise
	 * keeps no taint entry.
	 */
	private void propagateTaintExact(String thisString, TaintData[] tdSource) {
		if (taintDataOps.requiresCopy(tdSource)) {
			taintingService.setTaintDataDeprecated(thisString, taintDataOps.copy(tdSource));
		}
	}

	/**
	 * endIndex is passed as offset plus length, so the range ends before endIndex.
	 */
	private void propagateTaintExact(String thisString, TaintData[] tdSource, int offset, int endIndex) {
		if (taintDataOps.requiresSlice(tdSource, offset, endIndex)) {
			taintingService.setTaintDataDeprecated(thisString, taintDataOps.slice(tdSource, offset, endIndex));
		}
	}

	private void propagateTaintFromBuffer(String thisString, TaintData[] tdSource) {
		// Slicing from 0 to the string's length drops entries past the buffer's content.
		if (taintDataOps.requiresSlice(tdSource, 0, thisString.length())) {
			taintingService.setTaintDataDeprecated(thisString, taintDataOps.slice(tdSource, 0, thisString.length()));
		}
	}

	// From String
	@Override
	protected final void initImpl(StringBuilder thisBuilder, String string) {
		TaintData[] taintData = taintingService.getTaintData(string);
		// A source without taint data leaves the builder as it is.
		if (taintData == null) return;

		// The builder's taint data is sized to its capacity, not to the source length
		if (taintDataOps.requiresCopy(taintData, string.length())) {
			// E.g. a 5-char string and a builder of capacity 21 (StringBuilder(String) reserves 16
			// extra chars) call copy(taintData, 5, 21).
			taintingService.updateTaintData(thisBuilder, null,
					taintDataOps.copy(taintData, string.length(), thisBuilder.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuilder thisBuilder, StringBuilder other) {
		TaintData[] taintData = taintingService.getTaintData(other);
		if (taintData == null) return;
		// The source's length, not its capacity, limits how many entries are copied.
		if (taintDataOps.requiresCopy(taintData, other.length())) {
			taintingService.updateTaintData(thisBuilder, null,
					taintDataOps.copy(taintData, other.length(), thisBuilder.capacity()));
		}
	}

	// From CharSequence
	@Override
	protected final void initImpl(StringBuilder thisBuilder, CharSequence string) {
		// A CharSequence can be any implementation, so TaintDataUtils does the lookup; a null
		// result means there is nothing to copy.
		TaintData[] taintData = TaintDataUtils.getCharSequenceTaintData(taintingService, string);
		if (taintData == null) return;

		if (taintDataOps.requiresCopy(taintData, string.length())) {
			taintingService.updateTaintData(thisBuilder, null,
					taintDataOps.copy(taintData, string.length(), thisBuilder.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuilder thisBuilder, StringBuffer buffer) {
		TaintData[] taintData = taintingService.getTaintData(buffer);
		if (taintData == null) return;
		if (taintDataOps.requiresCopy(taintData, buffer.length())) {
			taintingService.updateTaintData(thisBuilder, null,
					taintDataOps.copy(taintData, buffer.length(), thisBuilder.capacity()));
		}
	}

	// From string of various types
	@Override
	protected final void initImpl(StringBuffer thisBuffer, String string) {
		TaintData[] taintData = taintingService.getTaintData(string);
		if (taintData == null) return;
		// Same rule as for builders: source length entries into an array sized to this buffer's
		// capacity.
		if (taintDataOps.requiresCopy(taintData, string.length())) {
			taintingService.updateTaintData(thisBuffer, null,
					taintDataOps.copy(taintData, string.length(), thisBuffer.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer thisBuffer, StringBuilder other) {
		TaintData[] taintData = taintingService.getTaintData(other);
		if (taintData == null) return;
		if (taintDataOps.requiresCopy(taintData, other.length())) {
			taintingService.updateTaintData(thisBuffer, null,
					taintDataOps.copy(taintData, other.length(), thisBuffer.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer thisBuffer, StringBuffer other) {
		TaintData[] taintData = taintingService.getTaintData(other);
		if (taintData == null) return;

		if (taintDataOps.requiresCopy(taintData, other.length())) {
			taintingService.updateTaintData(thisBuffer, null,
					taintDataOps.copy(taintData, other.length(), thisBuffer.capacity()));
		}
	}

	@Override
	protected final void initImpl(StringBuffer thisBuffer, CharSequence string) {
		// Any CharSequence type is resolved through TaintDataUtils, as for the builder overload.
		TaintData[] taintData = TaintDataUtils.getCharSequenceTaintData(taintingService, string);
		if (taintData == null) return;

		if (taintDataOps.requiresCopy(taintData, string.length())) {
			taintingService.updateTaintData(thisBuffer, null,
					taintDataOps.copy(taintData, string.length(), thisBuffer.capacity()));
		}
	}
}
