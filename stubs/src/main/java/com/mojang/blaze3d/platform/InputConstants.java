// Stand-in for Mojang's InputConstants (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
}
