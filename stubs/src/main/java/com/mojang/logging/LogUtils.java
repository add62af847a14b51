// Stand-in for Mojang's LogUtils (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.logging;

public class LogUtils {
}
