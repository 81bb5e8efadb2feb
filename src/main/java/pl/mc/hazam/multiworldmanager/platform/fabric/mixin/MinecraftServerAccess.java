/*
 * Accessor interface for the server's private levels map, storage access and executor, used by
 * casting a MinecraftServer to it. The returned map is the server's own field, not a copy.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MinecraftServer.class)
public interface MinecraftServerAccess {
    @Accessor("levels")
    Map<ResourceKey<Level>, ServerLevel> hazam$levels();

    @Accessor("storageSource")
    LevelStorageSource.LevelStorageAccess hazam$storage();

    @Accessor("executor")
    Executor hazam$executor();
}
