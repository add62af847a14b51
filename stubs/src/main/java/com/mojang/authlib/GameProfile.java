// Stand-in for Mojang's GameProfile (authlib is not served here): only what objanim calls.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return this.id; }
    public String getName() { return this.name; }
}
