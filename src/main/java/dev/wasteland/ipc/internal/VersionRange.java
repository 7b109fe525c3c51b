package dev.wasteland.ipc.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The versions an application asks for when it pairs: comparators separated by spaces, all of
 * which must hold. "1.2.3" or "=1.2.3" is exactly that version; ">", ">=", "<", "<=" compare;
 * "^1.2.3" is at least 1.2.3 with the same major version; "~1.2.3" at least 1.2.3 with the same
 * major and minor versions.
 */
final class VersionRange {
    /**
     * Two-character operators come first; otherwise ">=1.2.3" would read as ">" before "=1.2.3",
     * which is not a version.
     */
    private static final Pattern COMPARATOR = Pattern.compile("(>=|<=|>|<|=|\\^|~)?(.+)");

    private final List<Constraint> constraints;

    private VersionRange(List<Constraint> constraints) {
        this.constraints = constraints;
    }

    static VersionRange parse(String text) {
        if (text == null || text.isBlank()) throw new IllegalArgumentException("Version range is empty");
        final var constraints = new ArrayList<Constraint>();
        // For example, ">=1.2.0 <2.0.0" includes 1.9.9 but not 2.0.0.
        for (final var part : text.trim().split("\\s+")) {
            final var matcher = COMPARATOR.matcher(part);
            if (!matcher.matches()) throw new IllegalArgumentException("Invalid version range: " + text);
            // A bare version means exactly that version.
            final var operator = matcher.group(1) == null ? "=" : matcher.group(1);
            constraints.add(new Constraint(operator, SemanticVersion.parse(matcher.group(2))));
        }
        return new VersionRange(List.copyOf(constraints));
    }

    boolean includes(String version) {
        // A candidate that is not a semantic version throws IllegalArgumentException.
        final var candidate = SemanticVersion.parse(version);
        return constraints.stream().allMatch(constraint -> constraint.includes(candidate));
    }

    private record Constraint(String operator, SemanticVersion version) {
        boolean includes(SemanticVersion candidate) {
            final int order = candidate.compareTo(version);
            return switch (operator) {
                case ">" -> order > 0;
                case ">=" -> order >= 0;
                case "<" -> order < 0;
                case "<=" -> order <= 0;
                // ^1.2.3 includes 1.9.0 but not 2.0.0; with major 0, ^0.2.3 still includes 0.9.0.
                // Pre-releases count by precedence, so 1.3.0-beta is included.
                case "^" -> order >= 0 && candidate.major() == version.major();
                // ~1.2.3 includes 1.2.9 but not 1.3.0.
                case "~" -> order >= 0 && candidate.major() == version.major() && candidate.minor() == version.minor();
                default -> order == 0;
            };
        }
    }
}
