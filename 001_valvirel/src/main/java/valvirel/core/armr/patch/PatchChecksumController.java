/*
 * Compares a class's checksum with the checksums of candidate patches, notifies the patches that
 * will not apply, and returns the accessor filtered down to those that remain. An error while
 * computing the checksum is logged at debug level and treated as an unavailable checksum.
 */
package valvirel.core.armr.patch;

import renlera.impl.checksum.ChecksumUtils;

import java.io.PrintWriter;

import valvirel.core.logging.LogCategory;
import valvirel.core.logging.VMLog;

/**
 * Wraps patch matching through checksums.
 */
class PatchChecksumController
{

	private static final LogCategory LOG_CATEGORY = LogCategory.ARMR;

	static
	ClassPatchAccessor getPatchesToApply(String className,
										 byte[] bytes,
										 ClassPatchAccessor patches)
	{
		String checksum = computeChecksum(bytes);
		//first find patches with non-matching checksums...
		PatchMatcher<String> matcher = new PatchChecksumMatcher(checksum);
		// With no checksum, patches that list checksums are told it is unavailable and dropped;
		// only patches without checksums remain.
		if (checksum == null) {
			matcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS);
			//checksum unavailable: report patches that require one
			for (final Patch patch : patches.filter(matcher)
									 .getAllPatches())
				patch.onClassChecksumUnavailable();
			//we don't want these patches anymore...
			matcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS);
			return patches.filter(matcher);
		}
		else {
			//check mismatching NONEMPTY checksums
			matcher.withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS,
							   PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
			for (final Patch patch : patches.filter(matcher)
									 .getAllPatches())
				patch.onChecksumMismatch(className,
										 checksum);
			//we don't want these patches anymore...
			matcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS,
							  PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
		}
		return patches.filter(matcher);
	}

	private static
	String computeChecksum(byte[] bytes) {
		try {
			return ChecksumUtils.generateChecksumForClassBytes(bytes,
															   new PrintWriter(VMLog.getDebugStream()));
		}
		catch (Throwable t) {
			VMLog.debug(LOG_CATEGORY,
						"Problem occurred while computing checksum");
			VMLog.debug(LOG_CATEGORY,
						t);
			return null;
		}
	}

}
