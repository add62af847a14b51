/*
 * Unlike LoadResult, success is an explicit flag rather than derived from the other fields; both
 * factories record the target path, and failure substitutes "save failed" for a null message.
 */
package com.draritix.objanim.common.animation;

import java.nio.file.Path;

/** Result of a non-UI persistence operation. */
public record SaveResult(boolean success, String message, Path target, Throwable cause) {
    public static SaveResult success(Path target) {
        return new SaveResult(true, "saved", target, null);
    }
    public static SaveResult failure(String message, Path target, Throwable cause) {
        return new SaveResult(false, message == null ? "save failed" : message, target, cause);
    }
}
