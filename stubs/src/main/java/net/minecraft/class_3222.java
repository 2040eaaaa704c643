// Stand-in for Minecraft's ServerPlayerEntity (class_3222), with what it has from Entity and
// PlayerEntity: a joined player; what reaches it is printed, marked when it is not the local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.main.Main;
import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final GameProfile profile;
    private final MinecraftServer server;
    private final boolean local;

    public class_3222(MinecraftServer server, String name, boolean local) {
        this.server = server;
        this.profile = new GameProfile(name);
        this.local = local;
    }

    public GameProfile method_7334() {
        return profile;
    }

    // Players have permission level 0; the singleplayer host passes the mod's checks through isHost.
    public class_2168 method_5671() {
        return new class_2168(server, this, 0);
    }

    public void method_43496(class_2561 message) {
        show("[CHAT] " + ((class_5250) message).describe());
    }

    public void method_7353(class_2561 message, boolean overlay) {
        show((overlay ? "[ACTION BAR] " : "[CHAT] ") + ((class_5250) message).describe());
    }

    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) {
        show("[SOUND] " + sound.id().path() + " " + category + " " + volume + " " + pitch);
    }

    // Host side: a packet to this player's client; the local one's receivers get it.
    public void sendPacket(class_2960 channel, class_2540 buf) {
        if (local) ClientPlayNetworking.receive(channel, buf);
        else Main.print("[PACKET " + profile.getName() + "] " + channel + " " + buf);
    }

    private void show(String line) {
        Main.print(local ? line : "[TO " + profile.getName() + "] " + line);
    }
}
