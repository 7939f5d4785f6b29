/*
 * Declares what a patch offers: the checksums and occurrence numbers it targets, compiling its
 * code against given bytecode, matching by type, code block, member name or descriptor, and
 * callbacks that report why it was applied or skipped. PatchChecksumController relies on
 * getChecksums, onClassChecksumUnavailable and onChecksumMismatch.
 */
package valvirel.core.armr.patch;

import renlera.api.patch.ArmrPatchType;

import java.util.List;

public interface Patch {

	List<String> getChecksums();

	int[] getOccurrences();

	CompileResult compile(final ClassLoader classLoader, byte[] bytecode);

	ArmrPatchType getType();

	boolean matches(final ArmrPatchType patchType);

	boolean matches(ArmrPatchType type, int codeBlockID);

	boolean matches(ArmrPatchType type, String declaringClassName, String targetMemberName);

	boolean matches(ArmrPatchType type, String declaringClassName, String targetMemberName, String targetMemberDescriptor);

	String getClassNameOfLocation();

	boolean containsOccurrence(int occurrence);

	boolean containsOccurrencesLessThanOrEqualTo(int occurrence);

	void onApplied();

	void onLinkSkippedDueToOccurences(int occurrence);

	void onSuppressedByOtherPatchAtTheSameLocation();

	void onClassChecksumUnavailable();

	void onChecksumMismatch(String className, String checksum);

	void onAbstractOrNativeMethod();

	void onMultiplePatchesAtTheSameLocation();

}
