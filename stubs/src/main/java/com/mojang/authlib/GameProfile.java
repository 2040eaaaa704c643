// Stand-in for Mojang's authlib GameProfile: a player's name (no sign-in service behind it).
package com.mojang.authlib;

public class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
