/*
 * Handles a server-sent admin flag and a key binding that issues "bk" through the player's network
 * handler. A received boolean is stored in isAdmin, and disconnect clears it. At the end of each
 * tick the key is checked, and "bk" is sent only when a player exists and either
 * client.method_1496() is true or isAdmin is set.
 */
package com.bk.bkups;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_3675;

@Environment(EnvType.CLIENT)
public class BkupsModClient implements ClientModInitializer {
    /**
     * Read by PauseScreenMixin too; it is reset on disconnect so one server's status is not kept
     * for the next.
     */
    public static boolean isAdmin = false;
    private static class_304 quickBackupKey;

    @Override
    public void onInitializeClient() {
        ClientPlayNetworking.registerGlobalReceiver(BkupsMod.ADMIN_SYNC_ID, (client, handler, buf, responseSender) -> {
            boolean adminStatus = buf.readBoolean();
            // The boolean is read in the network callback, but the write goes through
            // client.execute so it happens on the client thread.
            client.execute(() -> isAdmin = adminStatus);
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> isAdmin = false);

        quickBackupKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bkups.quick_backup",
                class_3675.class_307.field_1668,
                class_3675.field_16237.method_1444(),
                "key.categories.bkups"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while method_1436 reports true, so several presses within one tick are each
            // handled.
            while (quickBackupKey.method_1436()) {
                if (client.field_1724 != null && (client.method_1496() || isAdmin)) {
                    client.field_1724.field_3944.method_45730("bk");
                }
            }
        });
    }
}
