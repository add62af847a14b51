// Stand-in for Mojang's GameProfile (Mojang's libraries are not served here): only what objanim calls.
package com.mojang.authlib;

public class GameProfile {
}
