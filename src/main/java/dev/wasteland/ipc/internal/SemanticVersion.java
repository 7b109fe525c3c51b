package dev.wasteland.ipc.internal;

import java.util.List;
import java.util.regex.Pattern;

/**
 * A SemVer 2.0.0 version, ordered by SemVer precedence; build metadata is dropped since it takes
 * no part in precedence.
 */
record SemanticVersion(long major, long minor, long patch, List<String> prerelease)
        implements Comparable<SemanticVersion> {
    /**
     * Groups 1 to 3 are major, minor and patch, and group 4 the pre-release. Build metadata is
     * matched but not captured.
     */
    private static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)"
                    + "(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?"
                    + "(?:\\+[0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*)?$");
    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    /** Throws IllegalArgumentException, NumberFormatException among them, for anything else. */
    static SemanticVersion parse(String text) {
        // Null fails to match like any other invalid text.
        final var matcher = SEMVER.matcher(text == null ? "" : text);
        if (!matcher.matches()) throw new IllegalArgumentException("Not a semantic version: " + text);
        // A component beyond Long.MAX_VALUE, such as 99999999999999999999, matches the pattern but
        // throws NumberFormatException here.
        return new SemanticVersion(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)),
                Long.parseLong(matcher.group(3)),
                matcher.group(4) == null ? List.of() : List.of(matcher.group(4).split("\\.")));
    }

    @Override
    public int compareTo(SemanticVersion other) {
        int result = Long.compare(major, other.major);
        if (result == 0) result = Long.compare(minor, other.minor);
        if (result == 0) result = Long.compare(patch, other.patch);
        if (result != 0) return result;
        // A release ranks above any of its pre-releases.
        if (prerelease.isEmpty() || other.prerelease.isEmpty())
            return Boolean.compare(prerelease.isEmpty(), other.prerelease.isEmpty());
        for (int index = 0; index < Math.min(prerelease.size(), other.prerelease.size()); index++) {
            result = compareIdentifier(prerelease.get(index), other.prerelease.get(index));
            if (result != 0) return result;
        }
        // When one list is a prefix of the other, the shorter ranks lower: 1.0.0-alpha <
        // 1.0.0-alpha.1.
        return Integer.compare(prerelease.size(), other.prerelease.size());
    }

    /**
     * Numeric identifiers compare as numbers (they have no leading zeros, so a longer one is
     * larger) and rank below alphanumeric ones, which compare in ASCII order.
     */
    private static int compareIdentifier(String left, String right) {
        final boolean leftNumeric = NUMERIC.matcher(left).matches();
        final boolean rightNumeric = NUMERIC.matcher(right).matches();
        if (leftNumeric && rightNumeric)
            return left.length() != right.length() ? Integer.compare(left.length(), right.length()) : left.compareTo(right);
        if (leftNumeric != rightNumeric) return leftNumeric ? -1 : 1;
        // For ASCII, String.compareTo is ASCII order, so "Z" < "a".
        return left.compareTo(right);
    }
}
