/*
 * Accessor interface that exposes ServerChunkCache's private ticket storage and chunk map to code
 * that casts a chunk cache to it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerChunkCache.class)
public interface ServerChunkCacheAccess {

    @Accessor("ticketStorage")
    TicketStorage hazam$tickets();

    @Accessor("chunkMap")
    ChunkMap hazam$chunkMap();
}
