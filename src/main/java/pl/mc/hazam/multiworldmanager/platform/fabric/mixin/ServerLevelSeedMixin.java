/*
 * Makes each ServerLevel take its world generation settings, seed and flat flag from
 * RuntimeWorldDefinitions, keyed by dimension, instead of the server-wide values. Before the
 * constructor body runs, RuntimeGeneratorInitialization receives the server, dimension and level
 * stem. The constructor's getWorldGenSettings call is then redirected to the per-dimension
 * settings. After construction, getSeed always answers from those settings. isFlat overrides
 * vanilla only when an active definition exists for the dimension.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.CustomSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeGeneratorInitialization;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeWorldDefinitions;

@Mixin(ServerLevel.class)
abstract class ServerLevelSeedMixin {

    @Shadow @Final private MinecraftServer server;

    /**
     * The injector is static because a constructor HEAD runs before the object is initialized. It
     * can therefore see only the constructor arguments, not the level itself.
     */
    @Inject(method = "<init>", at = @At("HEAD"))
    private static void hazam$initializeGenerator(
            MinecraftServer server,
            Executor workerExecutor,
            LevelStorageSource.LevelStorageAccess levelStorageAccess,
            ServerLevelData levelData,
            ResourceKey<Level> dimension,
            LevelStem levelStem,
            boolean debugWorld,
            long biomeZoomSeed,
            List<CustomSpawner> customSpawners,
            boolean tickTime,
            CallbackInfo callback
    ) {
        RuntimeGeneratorInitialization.initialize(server, dimension, levelStem);
    }

    /**
     * The redirect replaces the server-wide settings with those of the dimension under
     * construction.
     */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;getWorldGenSettings()Lnet/minecraft/world/level/levelgen/WorldGenSettings;")
    )
    private WorldGenSettings hazam$worldOptions(MinecraftServer source) {
        return RuntimeWorldDefinitions.settings(source, ((ServerLevel) (Object) this).dimension());
    }

    @Inject(method = "getSeed", at = @At("HEAD"), cancellable = true)
    private void hazam$originalSeed(CallbackInfoReturnable<Long> callback) {
        // Vanilla getSeed is cancelled in every case, and the seed stored in the dimension's
        // settings is returned.
        callback.setReturnValue(RuntimeWorldDefinitions.settings(
                this.server,
                ((ServerLevel) (Object) this).dimension()
        ).options().seed());
    }

    @Inject(method = "isFlat", at = @At("HEAD"), cancellable = true)
    private void hazam$originalFlat(CallbackInfoReturnable<Boolean> callback) {
        RuntimeWorldDefinitions.Definition definition = RuntimeWorldDefinitions.active(
                this.server,
                ((ServerLevel) (Object) this).dimension()
        );
        // With no active definition for this dimension, vanilla isFlat runs.
        if (definition != null) {
            // The level counts as flat exactly when its stem's generator is a FlatLevelSource.
            callback.setReturnValue(definition.stem().generator() instanceof FlatLevelSource);
        }
    }
}
