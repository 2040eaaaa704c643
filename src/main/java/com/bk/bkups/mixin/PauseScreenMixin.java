/*
 * Adds three buttons to the pause screen once its init has run: one cycles a saved layout setting,
 * one opens BackupSelectionScreen, and one issues "bk". The last two are placed beside the
 * return-to-game button if it is found, and at coordinates from a fixed formula if not. They are
 * enabled under the same test the BkupsModClient key binding uses: client.method_1496() or the
 * server-reported isAdmin flag.
 */
package com.bk.bkups.mixin;

import com.bk.bkups.BkupsMod;
import com.bk.bkups.BkupsModClient;
import com.bk.bkups.client.BackupSelectionScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_7919;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_433.class)
public class PauseScreenMixin extends class_437 {

    protected PauseScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void addPauseButtons(CallbackInfo ci) {
        class_4185 returnButton = null;

        // Searches the children for the button whose message is translatable with key
        // menu.returnToGame; only the first match is kept as the anchor.
        for (class_364 child : this.method_25396()) {
            if (child instanceof class_4185 btn) {
                if (btn.method_25369().method_10851() instanceof class_2588 tc) {
                    if (tc.method_11022().equals("menu.returnToGame")) {
                        returnButton = btn;
                        break;
                    }
                }
            }
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("🔃"), button -> {
            if (BkupsMod.config != null) {
                // Cycles 0, 1, 2, then back to 0 (2 + 1 = 3, 3 % 3 = 0); the value is saved first,
                // then method_41843 rebuilds the screen so the new positions show at once.
                BkupsMod.config.pauseButtonLayout = (BkupsMod.config.pauseButtonLayout + 1) % 3;
                BkupsMod.config.save();
                this.method_41843();
            }
        }).method_46434(5, this.field_22790 - 25, 20, 20).method_46431());

        // Without the anchor, a screen 240 high gives y = 60 + 24 - 16 = 68.
        int y = (returnButton != null) ? returnButton.method_46427() : (this.field_22790 / 4 + 24 - 16);

        // Fallback example: a width of 320 gives xRight = 264 and xLeft = 36, which puts the
        // 20-pixel buttons on either side of the centre.
        int xRight = (returnButton != null) ? returnButton.method_46426() + returnButton.method_25368() + 4 : (this.field_22789 / 2 + 104);
        int xLeft = (returnButton != null) ? returnButton.method_46426() - 24 : (this.field_22789 / 2 - 124);

        // A null config means layout 0, with both buttons stacked on the right and the quick
        // button 24 pixels below the menu button.
        int layout = BkupsMod.config != null ? BkupsMod.config.pauseButtonLayout : 0;

        int menuX = xRight;
        int menuY = y;
        int quickX = xRight;
        int quickY = y + 24;

        if (layout == 1) { // Duas colunas: Lista à direita, Quick à esquerda
            menuX = xRight;
            menuY = y;
            quickX = xLeft;
            quickY = y;
        } else if (layout == 2) { // Ambos à esquerda
            menuX = xLeft;
            menuY = y;
            quickX = xLeft;
            quickY = y + 24;
        }

        class_4185 menuBtn = class_4185.method_46430(class_2561.method_43471("text.bkups.gui.menu_button"), button -> {
            this.field_22787.method_1507(new BackupSelectionScreen(this, true));
        }).method_46434(menuX, menuY, 20, 20).method_46431();

        // Desabilitar e colocar tooltip traduzida se não for admin
        boolean hasPerms = this.field_22787.method_1496() || BkupsModClient.isAdmin;
        // Permission is evaluated once per init, so a later change to isAdmin only appears after
        // the screen is rebuilt.
        menuBtn.field_22763 = hasPerms;
        if (!hasPerms) {
            menuBtn.method_47400(class_7919.method_47407(class_2561.method_43471("text.bkups.tooltip.no_admin")));
        }
        this.method_37063(menuBtn);

        class_4185 quickBtn = class_4185.method_46430(class_2561.method_43471("text.bkups.gui.quick_bk_button"), button -> {
            if (this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.field_3944.method_45730("bk");
            }
        }).method_46434(quickX, quickY, 20, 20).method_46431();

        // The click handler does not recheck permission, so only this flag and the tooltip differ
        // between the two cases.
        quickBtn.field_22763 = hasPerms;
        if (!hasPerms) {
            quickBtn.method_47400(class_7919.method_47407(class_2561.method_43471("text.bkups.tooltip.no_admin")));
        } else {
            quickBtn.method_47400(class_7919.method_47407(class_2561.method_43471("text.bkups.tooltip.quick_backup")));
        }
        this.method_37063(quickBtn);
    }
}
