/*
 * Checks that SemanticVersion parses strictly and orders by precedence. Also checks that a
 * VersionRange includes a version only when every comparator in it holds.
 */
package dev.wasteland.ipc.internal;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionRangeTest {
    @Test
    void semanticVersionsOrderBySemVerPrecedence() {
        // The list runs in ascending precedence: a pre-release comes before its release, numeric
        // identifiers compare as numbers (beta.2 before beta.11), a numeric identifier comes
        // before an alphanumeric one (alpha.1 before alpha.beta), and 10.0.0 comes after 2.0.0.
        final var ordered = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2",
                "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.1.0", "2.0.0", "10.0.0");
        // Only neighbouring pairs are compared, and the test needs a strict less-than, so two
        // entries that compare equal fail.
        for (int index = 0; index + 1 < ordered.size(); index++)
            assertTrue(SemanticVersion.parse(ordered.get(index)).compareTo(SemanticVersion.parse(ordered.get(index + 1))) < 0,
                    ordered.get(index));
        // Build metadata after "+" does not count toward precedence.
        assertEquals(0, SemanticVersion.parse("1.0.0+build.5").compareTo(SemanticVersion.parse("1.0.0")));
        // Each of these must be rejected: a missing patch part, a leading zero, a "v" prefix, an
        // empty pre-release, and a trailing space, which is not trimmed.
        for (final var invalid : List.of("1.0", "01.0.0", "1.0.0-01", "v1.0.0", "1.0.0-", "1.0.0 "))
            assertThrows(IllegalArgumentException.class, () -> SemanticVersion.parse(invalid), invalid);
    }

    @Test
    void rangeIncludesAVersionOnlyWhenEveryComparatorHolds() {
        // ^1.2.3 keeps the major fixed: it includes 1.2.3 up to, but not including, 2.0.0. ~1.2.3
        // keeps the minor fixed: it stops below 1.3.0.
        assertIncludes("^1.2.3", "1.2.3", "1.9.0");
        assertExcludes("^1.2.3", "1.2.2", "2.0.0");
        assertIncludes("~1.2.3", "1.2.9");
        assertExcludes("~1.2.3", "1.3.0", "1.2.2");
        assertIncludes(">=1.0.0 <2.0.0", "1.0.0", "1.5.0");
        assertExcludes(">=1.0.0 <2.0.0", "0.9.9", "2.0.0");
        // A bare version and "=" both mean an exact match.
        assertIncludes("1.2.3", "1.2.3");
        assertExcludes("=1.2.3", "1.2.4");
        assertIncludes(">1.2.3 <=1.3.0", "1.2.4", "1.3.0");
        assertExcludes(">1.2.3 <=1.3.0", "1.2.3", "1.3.1");
        // The empty range, a blank range, a partial version, a space after the operator, an "x"
        // wildcard and an unknown operator must all throw.
        for (final var invalid : List.of("", "  ", "^1.2", ">= 1.2.3", "1.x", "!1.2.3"))
            assertThrows(IllegalArgumentException.class, () -> VersionRange.parse(invalid), invalid);
        // satisfies takes the version first and the range second.
        assertTrue(ContractRegistry.satisfies("1.2.0", "^1.0.0"));
    }

    private static void assertIncludes(String range, String... versions) {
        for (final var version : versions) assertTrue(VersionRange.parse(range).includes(version), range + " " + version);
    }

    private static void assertExcludes(String range, String... versions) {
        for (final var version : versions) assertFalse(VersionRange.parse(range).includes(version), range + " " + version);
    }
}
