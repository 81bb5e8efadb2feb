/*
 * Calls MinecraftWorldRuntimeAdapter.difficultyChanged with the server each time setDifficulty
 * reaches its final return. This lets per-world difficulty handling react after the server has run
 * its own difficulty logic.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;

@Mixin(MinecraftServer.class)
public abstract class WorldDifficultyCommandMixin {
    @Inject(method = "setDifficulty", at = @At("TAIL"))
    private void hazam$difficultyChanged(
            Difficulty value,
            boolean ignoreLock,
            CallbackInfo result
    ) {
        MinecraftWorldRuntimeAdapter.difficultyChanged((MinecraftServer) (Object) this);
    }
}
