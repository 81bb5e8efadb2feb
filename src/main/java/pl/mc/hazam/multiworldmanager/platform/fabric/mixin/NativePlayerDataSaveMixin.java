/*
 * Intercepts vanilla player data saving at two points. The whole save is skipped while
 * ProfileMutationFence holds the player's UUID on that server. Otherwise, the built compound tag
 * goes through NativeMainSaveHooks.filter before it is compressed and written. The head check runs
 * first, so a held player never reaches the filter.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.ProfileMutationFence;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.NativeMainSaveHooks;

@Mixin(PlayerDataStorage.class)
abstract class NativePlayerDataSaveMixin {
    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void hworld$freezePartialSave(Player player, CallbackInfo ci) {
        // Only server players are checked, and any other Player falls through to the normal save.
        if (player instanceof ServerPlayer serverPlayer
                && ProfileMutationFence.held(serverPlayer.level().getServer(), player.getUUID())) {
            ci.cancel();
        }
    }

    @WrapOperation(method = "save",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/nbt/NbtIo;writeCompressed(Lnet/minecraft/nbt/CompoundTag;Ljava/nio/file/Path;)V"))
    private void hazam$protectMain(CompoundTag output, Path file, Operation<Void> original,
            @Local(argsOnly = true) Player player) {
        // The target file is unchanged; only the tag written to it may differ from the one vanilla
        // built.
        original.call(NativeMainSaveHooks.filter(player, output), file);
    }
}
