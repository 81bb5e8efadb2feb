/*
 * Runs the result of the player list's login data load through LoginPlayerDataScope.override, with
 * vanilla's possibly empty Optional as input.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.LoginPlayerDataScope;

@Mixin(PlayerList.class)
abstract class PlayerListLoginDataMixin {
    @Inject(method = "loadPlayerData", at = @At("RETURN"), cancellable = true)
    private void hazam$preparedLoginData(NameAndId player,
            CallbackInfoReturnable<Optional<CompoundTag>> result) {
        // Whatever override returns replaces vanilla's result on every return of the method, even
        // when it is the same Optional.
        result.setReturnValue(LoginPlayerDataScope.override(player, result.getReturnValue()));
    }
}
