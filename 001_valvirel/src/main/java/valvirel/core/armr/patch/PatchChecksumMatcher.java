/*
 * Carries the class checksum as the key and two rules that test a patch against it.
 */
package valvirel.core.armr.patch;

import java.util.List;

class PatchChecksumMatcher extends PatchMatcher<String>
{

	static final MatcherRule<String> NO_CHECKSUMS = new MatcherRule<String>() {
		@Override
		public boolean match(Patch patch,
							 String value)
		{
			return patch.getChecksums().isEmpty();
		}
	};

	static final MatcherRule<String> ANY_CHECKSUM_STARTS_WITH = new MatcherRule<String>() {
		@Override
		public boolean match(Patch patch,
							 String value)
		{
			// Without a class checksum no prefix can match.
			if (value == null)
				return false;

			final List<String> checksums = patch.getChecksums();
			// A patch checksum matches when it is a prefix of the class checksum, e.g. "ab12"
			// matches "ab12ff"; an empty list never matches.
			for (String checksum : checksums)
				if (value.startsWith(checksum))
					return true;
			return false;
		}
	};

	private final String checksum;

	PatchChecksumMatcher(String checksum) {
		this.checksum = checksum;
	}

	@Override
	public String getKey() {
		return checksum;
	}

}
