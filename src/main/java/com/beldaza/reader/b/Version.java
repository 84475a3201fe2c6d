package com.beldaza.reader.b;

/**
 * A dotted version such as "2.10.1", compared number by number; a missing number counts as 0 and
 * a part that is no number counts by its leading digits.
 */
public class Version implements Comparable<Version> {
    private final String[] parts;

    public Version(String version) {
        parts = version.trim().split("\\.");
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int diff = Integer.compare(number(this, i), number(other, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(Version version, int index) {
        if (index >= version.parts.length) {
            return 0;
        }
        String digits = version.parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
