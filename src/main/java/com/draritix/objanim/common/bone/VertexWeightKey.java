/*
 * Builds comma-separated text keys from three float coordinates, each rounded to four decimal
 * places, so that nearly equal positions map to the same string. of formats the coordinates
 * through quantize and appendFixed4. canonicalize rewrites an existing three-part key into that
 * same form when it can parse it, and isCanonical lets already formatted keys pass through
 * unchanged. Each thread reuses its own StringBuilder instead of creating one per call.
 */
package com.draritix.objanim.common.bone;

/** Canonical fixed-point vertex identity key. */
public final class VertexWeightKey {
    private static final double SCALE = 10000.0D;
    private static final ThreadLocal<StringBuilder> BUILDERS =
        ThreadLocal.withInitial(() -> new StringBuilder(40));

    private VertexWeightKey() {}

    /**
     * Example: (1.23456, -0.5, 0) quantizes to 12346, -5000 and 0, giving "1.2346,-0.5000,0.0000".
     */
    public static String of(float x, float y, float z) {
        StringBuilder result = BUILDERS.get();
        // The per-thread builder still holds the previous key, so it must be emptied before
        // appending.
        result.setLength(0);
        appendFixed4(result, x);
        result.append(',');
        appendFixed4(result, y);
        result.append(',');
        appendFixed4(result, z);
        return result.toString();
    }

    public static String canonicalize(String key) {
        if (key == null) return "";
        String value = key.trim();
        if (isCanonical(value)) return value;
        int first = value.indexOf(',');
        int second = first < 0 ? -1 : value.indexOf(',', first + 1);
        // Exactly three parts are required, and the first two must be non-empty. An empty third
        // part makes parseFloat throw, and any other shape or a non-numeric part comes back
        // trimmed but otherwise unchanged.
        if (first <= 0 || second <= first + 1 || value.indexOf(',', second + 1) >= 0) {
            return value;
        }
        try {
            return of(
                Float.parseFloat(value.substring(0, first)),
                Float.parseFloat(value.substring(first + 1, second)),
                Float.parseFloat(value.substring(second + 1))
            );
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    private static boolean isCanonical(String value) {
        int start = 0;
        for (int component = 0; component < 3; component++) {
            int end = component == 2 ? value.length() : value.indexOf(',', start);
            if (end <= start || (component < 2 && end < 0)) return false;
            int cursor = start;
            boolean negative = value.charAt(cursor) == '-';
            if (negative && ++cursor >= end) return false;
            int dot = value.indexOf('.', cursor);
            // Each component needs at least one digit before the dot and exactly four after it, so
            // "12.5000" passes while ".5000" and "12.50" fail.
            if (dot <= cursor || dot + 5 != end) return false;
            for (int index = cursor; index < end; index++) {
                if (index == dot) continue;
                char digit = value.charAt(index);
                if (digit < '0' || digit > '9') return false;
            }
            // A minus sign is accepted only on a non-zero value because appendFixed4 never writes
            // "-0.0000". Such a key is re-parsed and written as "0.0000".
            if (negative) {
                boolean nonZero = false;
                for (int index = cursor; index < end; index++) {
                    if (index != dot && value.charAt(index) != '0') {
                        nonZero = true;
                        break;
                    }
                }
                if (!nonZero) return false;
            }
            start = end + 1;
        }
        return start == value.length() + 1;
    }

    public static int quantize(float value) {
        if (!Float.isFinite(value)) return 0;
        // Non-finite input becomes 0, and results beyond int range are clamped. For example, 1e6
        // scales to 1e10 and is clamped to 2147483647, which prints as "214748.3647".
        long fixed = Math.round(value * SCALE);
        if (fixed > Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (fixed < Integer.MIN_VALUE) return Integer.MIN_VALUE;
        return (int) fixed;
    }

    private static void appendFixed4(StringBuilder target, float value) {
        long fixed = quantize(value);
        if (fixed < 0L) {
            target.append('-');
            fixed = -fixed;
        }
        target.append(fixed / 10000L).append('.');
        long fraction = fixed % 10000L;
        // The fraction is zero-padded to four digits, so 7 is written as "0007".
        if (fraction < 1000L) target.append('0');
        if (fraction < 100L) target.append('0');
        if (fraction < 10L) target.append('0');
        target.append(fraction);
    }
}
