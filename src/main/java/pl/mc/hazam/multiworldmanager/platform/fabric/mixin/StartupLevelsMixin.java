package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.MinecraftWorldRuntimeAdapter;

/**
 * Lets the manager choose the level stems the server builds at startup: the overworld stem read
 * from the LEVEL_STEM registry, and the stems iterated for every other level.
 */
@Mixin(MinecraftServer.class)
public abstract class StartupLevelsMixin {
    @ModifyExpressionValue(method = "createLevels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/Registry;getValue(Lnet/minecraft/resources/ResourceKey;)Ljava/lang/Object;"))
    private Object hazam$startupMain(Object stem) {
        // The only getValue call in createLevels reads the overworld stem.
        return MinecraftWorldRuntimeAdapter.startupMain((MinecraftServer) (Object) this, (LevelStem) stem);
    }

    @ModifyExpressionValue(method = "createLevels", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/Registry;entrySet()Ljava/util/Set;"))
    private Set<Map.Entry<ResourceKey<LevelStem>, LevelStem>> hazam$startupEntries(
            Set<Map.Entry<ResourceKey<LevelStem>, LevelStem>> entries
    ) {
        // Deferred worlds are dropped here, so the server never builds them at boot.
        return MinecraftWorldRuntimeAdapter.startupEntries((MinecraftServer) (Object) this, entries);
    }
}
