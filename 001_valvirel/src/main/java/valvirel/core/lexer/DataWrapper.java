/*
 * Abstract cursor over a span of lexed text that carries per-character taint data. start and end
 * bound the span, offset advances as the lexer reads, and subclasses supply character access,
 * matching and replacement. Taint queries delegate to TaintDataUtils with the taintData array,
 * which shiftTaintData rebuilds when content is replaced so that taint stays aligned with
 * characters. clone gives a shallow copy, so a Result can hold its own bounds while sharing that
 * array.
 */
package valvirel.core.lexer;

import java.util.Set;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataUtils;
import valvirel.core.tainting.TaintSource;

public abstract class DataWrapper implements Cloneable {

	/**
	 * start and end bound the lexed span; end is exclusive, as available and the indexOf scans use
	 * it.
	 */
	public int start;
	//The current position within the buffer. It corresponds to the last read position
	public int offset;
	public int end;

	private TaintData[] taintData;

	/**
	 * Package-level flag: subclasses reset it when wrapping new content, and debugString reports
	 * it.
	 */
	boolean modified;

	public final void moveOffset(final int size) {
		this.offset += size;
	}

	public final int available(){
		return end - offset;
	}

	final void setBounds(final int start, final int end, final int offset) {
		this.start = start;
		this.offset = offset;
		this.end = end;
	}

	public final TaintData[] getTaintData() {
		return taintData;
	}

	public final void setTaintData(final TaintData[] taintData) {
		this.taintData = taintData;
	}

	public boolean isTainted(final int index, final Set<TaintSource> sources) {
		return TaintDataUtils.isTainted(taintData, index, sources);
	}

	/**
	 * Rebuilds taint after the shiftOffset chars at offset are replaced by shiftSize chars. Slots
	 * start..offset go to the front, and slots from offset+shiftOffset to end go after a gap of
	 * shiftSize null entries. Example: start 0, offset 5, end 20, shiftOffset 3, shiftSize 7,
	 * newSize 24 keeps 0..4, leaves 5..11 null and moves old 8..19 to 12..23. The new array is
	 * rebased to index 0.
	 */
	final void shiftTaintData(final int shiftOffset, final int shiftSize, final int newSize) {
		if (this.taintData == null) {
			return;
		}

		final TaintData[] oldTaintedData = this.taintData;
		final TaintData[] newTaintedData = new TaintData[newSize];
		final int firstPartLength = offset - start;
		System.arraycopy(oldTaintedData, start, newTaintedData, 0, firstPartLength);
		
		final int secondPartOldStart = offset + shiftOffset;
		final int secondPartLength = end - secondPartOldStart;
		System.arraycopy(oldTaintedData, secondPartOldStart, newTaintedData, firstPartLength + shiftSize, secondPartLength);

		setTaintData(newTaintedData);
	}

	public int match(final String str) {
		return match(offset, str);
	}

	public int matchIgnoreCase(final String str) {
		return matchIgnoreCase(offset, str);
	}

	public abstract int match(int offset, String result);

	public abstract int matchIgnoreCase(int offset, String str);

	public abstract char charAt(int offset);

	public abstract int indexOf(char c, int offset);

	public abstract int lastIndexOf(String str, int offset);

	public abstract boolean startsWith(String v, int off);

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean equals(Object obj);

	/**
	 * Folds only ASCII capitals. Values at or above 'a' return unchanged, and the char cast turns
	 * anything below 'A' into a large value, so only 'A'..'Z' gain 32; for example 'C' (67)
	 * becomes 99.
	 */
	final int toLowerCase(final char c){
		if(c >= 'a'){
			return c;
		}else if((char)(c - 'A') < 26){
			return c + 32;
		}else{
			return c;
		}
	}
	
	@Override
	public DataWrapper clone() {
		// Object.clone copies fields shallowly, so the clone shares the taintData array and the
		// wrapped content but has its own start, offset and end.
		try {
			return (DataWrapper) super.clone();
		} catch (final CloneNotSupportedException ex) {
			throw new InternalError("Error copying data wrapper");
		}
	}

	/**
	 * This method should be called to add a String to the Wrapper from the given offset.
	 * 
	 */
	public abstract void replace(int offset, String data);

	/**
	 * This method should be called to add a String to the Wrapper from index 0.
	 * 
	 */
	public void insert(final String prefix) {
		replace(0, prefix);
	}
	
	/**
	 * Returns the String information from startIndex to endIndex from the wrapped data.
	 * 
	 */
	public abstract String toString(int start, int end);

	/**
	 * Returns the String information from start to end from the wrapped data.
	 * 
	 */
	public String getLexedData() {
		return toString(start, end);
	}

	/**
	 * True when exactly one of the two positions is tainted, meaning the range edges sit on
	 * different sides of a taint boundary; both tainted or both clean gives false.
	 */
	public final boolean checkTaintedBounds(final int startIndex, final int endIndex, final Set<TaintSource> taintSources) {
		final boolean firstTainted = isTainted(startIndex, taintSources);
		final boolean lastTainted = isTainted(endIndex, taintSources);
		return firstTainted != lastTainted;
	}

	public final boolean checkAtLeastOneTainted(final int startIndex, final int endIndex, final Set<TaintSource> taintSources) {
		return TaintDataUtils.checkAtLeastOneTainted(taintData, startIndex, endIndex, taintSources);
	}

	public final boolean checkFullyTainted(final int startIndex, final int endIndex, final Set<TaintSource> taintSources) {
		return TaintDataUtils.checkFullyTainted(taintData, startIndex, endIndex, taintSources);
	}

	/**
	 * Prints the whole start..end span, not only the part from offset.
	 */
	String debugString() {
		final StringBuilder strBuilder = new StringBuilder(this.getClass().getSimpleName()).append('=');
		strBuilder.append("{");
		strBuilder.append("modified").append(':').append(modified);
		strBuilder.append(", start").append(':').append(start);
		strBuilder.append(", offset").append(':').append(offset);
		strBuilder.append(", end").append(':').append(end);
		strBuilder.append(", data_start_end").append(':').append(toString(start, end));
		return strBuilder.append("}").toString();
	}
}
