/*
 * Substitutes per-world generation settings where the structure-starts step reads the server's
 * world generation settings, so each managed dimension can place structures with its own options.
 * Dimensions without an active runtime definition keep the server-wide settings.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.WorldGenSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.RuntimeWorldDefinitions;

@Mixin(ChunkStatusTasks.class)
abstract class WorldStructureOptionsMixin {
    @ModifyExpressionValue(
            method = "generateStructureStarts",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/MinecraftServer;getWorldGenSettings()Lnet/minecraft/world/level/levelgen/WorldGenSettings;"
            )
    )
    private static WorldGenSettings hazam$worldStructures(
            WorldGenSettings original,
            WorldGenContext context,
            ChunkStep step,
            StaticCache2D<GenerationChunkHolder> chunks,
            ChunkAccess chunk
    ) {
        // The remaining parameters are the target method's arguments, captured by the modifier.
        // Only the context is used, to find which level the chunk belongs to.
        ServerLevel level = context.level();
        var definition = RuntimeWorldDefinitions.active(
                level.getServer(),
                level.dimension()
        );
        // A null definition means this dimension has no active runtime definition, so the server's
        // settings are returned unchanged.
        return definition == null ? original : definition.settings();
    }
}
