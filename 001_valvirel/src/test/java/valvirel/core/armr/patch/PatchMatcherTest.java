package valvirel.core.armr.patch;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class PatchMatcherTest {

    private static Patch patch(List<String> checksums, int... occurrences) {
        return (Patch) Proxy.newProxyInstance(Patch.class.getClassLoader(), new Class<?>[] {Patch.class},
                (proxy, method, args) -> method.getName().equals("getChecksums") ? checksums : occurrences);
    }

    @Test
    void patchAppliesToAClassWhoseChecksumStartsWithOneOfItsChecksumsOrWhenItNamesNone() {
        String classChecksum = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
        PatchMatcher<String> applies = new PatchChecksumMatcher(classChecksum)
                .withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);

        assertTrue(applies.matches(patch(List.of())));
        assertTrue(applies.matches(patch(List.of("0000", "9f86d0818"))));
        assertFalse(applies.matches(patch(List.of("9f86d0819"))));

        PatchMatcher<String> mismatched = new PatchChecksumMatcher(classChecksum)
                .withNoneOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
        assertTrue(mismatched.matches(patch(List.of("9f86d0819"))));
        assertFalse(mismatched.matches(patch(List.of("9f86"))));

        // without a class checksum only the patches that name none apply
        assertFalse(new PatchChecksumMatcher(null).withAnyOf(PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH)
                .matches(patch(List.of("9f86"))));
        assertFalse(new PatchChecksumMatcher(classChecksum).matches(patch(List.of())));
    }

    @Test
    void onlyPatchesNamingOccurrencesAreCounted() {
        PatchMatcher<int[]> counted = new PatchOccurrencesMatcher(null).withAnyOf(PatchOccurrencesMatcher.HAS_OCCURRENCES);
        assertTrue(counted.matches(patch(null, 2)));
        assertFalse(counted.matches(patch(null)));
    }
}
