/*
 * Adds a button to class_526 by injecting at the TAIL of its method_25426, so the button is added
 * after the widgets that method builds; pressing it opens BackupSelectionScreen.
 */
package com.bk.bkups.mixin;

import com.bk.bkups.client.BackupSelectionScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_526;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_526.class)
public class SelectWorldScreenMixin extends class_437 {

    protected SelectWorldScreenMixin(class_2561 title) {
        super(title);
    }

    // Opens the backup manager from the world list, outside any world.
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void addBackupButton(CallbackInfo ci) {
        this.method_37063(class_4185.method_46430(class_2561.method_43471("text.bkups.gui.menu_button"), button -> {
            // This screen is passed in as the parent, and the world-list test expects the
            // manager's Back button to land on Select World again.
            this.field_22787.method_1507(new BackupSelectionScreen(this));
        }).method_46434(5, 5, 20, 20).method_46431());
    }
}
