// Stand-in for Mojang's LogUtils (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.logging;

public class LogUtils {
    // The logger named after the calling class.
    public static org.slf4j.Logger getLogger() {
        return org.slf4j.LoggerFactory.getLogger(
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
