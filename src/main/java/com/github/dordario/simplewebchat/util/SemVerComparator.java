/*
 * Compares plugin version strings such as "1.3.7", "v1.4" or "2.0.0-beta.1". The numeric parts are
 * compared one by one, a missing part counting as 0, so "1.4" equals "1.4.0". When the numbers are
 * equal, a pre-release suffix (the text after the first '-') ranks below the plain release.
 */
package com.github.dordario.simplewebchat.util;

public final class SemVerComparator {

    private SemVerComparator() {
    }

    /**
     * True only when remote is strictly newer than current; for example "1.4.0" over "1.3.7" and
     * "1.4.0" over "1.4.0-rc1", but not "v1.4" over "1.4.0". A blank remote is never newer.
     */
    public static boolean isNewer(String remote, String current) {
        if (remote == null || remote.isBlank()) return false;
        if (current == null || current.isBlank()) return true;
        return compare(remote, current) > 0;
    }

    private static int compare(String a, String b) {
        String[] aParts = split(a);
        String[] bParts = split(b);
        String[] aNumbers = aParts[0].split("\\.");
        String[] bNumbers = bParts[0].split("\\.");
        for (int i = 0; i < Math.max(aNumbers.length, bNumbers.length); i++) {
            long x = i < aNumbers.length ? leadingNumber(aNumbers[i]) : 0L;
            long y = i < bNumbers.length ? leadingNumber(bNumbers[i]) : 0L;
            if (x != y) return Long.compare(x, y);
        }
        // Same release numbers: the release outranks any of its pre-releases.
        if (aParts[1] == null || bParts[1] == null) {
            return aParts[1] == null ? (bParts[1] == null ? 0 : 1) : -1;
        }
        return aParts[1].compareTo(bParts[1]);
    }

    /**
     * Drops a leading v and any "+build" part; returns the numbers and the pre-release suffix, or
     * null when there is none.
     */
    private static String[] split(String version) {
        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        int dash = v.indexOf('-');
        return dash >= 0 ? new String[]{v.substring(0, dash), v.substring(dash + 1)} : new String[]{v, null};
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
