/*
 * Pairs a loaded value with a message and cause; success needs a non-null value and no cause, so
 * failure() always yields false and a null message becomes "load failed".
 */
package com.draritix.objanim.common.animation;

/** Result of a non-UI load operation. */
public record LoadResult<T>(T value, String message, Throwable cause) {
    public boolean success() { return value != null && cause == null; }
    public static <T> LoadResult<T> success(T value) { return new LoadResult<>(value, "loaded", null); }
    public static <T> LoadResult<T> failure(String message, Throwable cause) {
        return new LoadResult<>(null, message == null ? "load failed" : message, cause);
    }
}
