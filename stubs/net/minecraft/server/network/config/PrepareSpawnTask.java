// Stand-in for Minecraft's net.minecraft.server.network.config.PrepareSpawnTask (the login step that finds and loads the spawn, then spawns the player); not the game's code.
package net.minecraft.server.network.config;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.PlayerSpawnFinder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

/**
 * {@link #start} reads the saved player: a known level and position are kept, otherwise a new
 * spawn is searched for around the server's spawn. {@link #tick} is true once the chunks around
 * it are loaded; then {@link #spawnPlayer} creates and places the player.
 */
public class PrepareSpawnTask {
    private static final int CHUNK_RADIUS = 1;

    private final MinecraftServer server;
    private final NameAndId nameAndId;
    private Optional<CompoundTag> data = Optional.empty();
    private ServerLevel level;
    private CompletableFuture<Vec3> spawn;
    private float yaw;
    private float pitch;
    private Vec3 position;
    private ChunkPos ticket;
    private CompletableFuture<?> chunks;

    public PrepareSpawnTask(MinecraftServer server, NameAndId nameAndId) {
        this.server = server;
        this.nameAndId = nameAndId;
    }

    public void start(Consumer<Packet<?>> connection) {
        data = server.getPlayerList().loadPlayerData(nameAndId);
        ServerLevel saved = data.flatMap(tag -> tag.getString("Dimension")).map(Identifier::tryParse)
                .map(id -> server.getLevel(ResourceKey.create(Registries.DIMENSION, id))).orElse(null);
        ListTag pos = data.flatMap(tag -> tag.getList("Pos")).orElse(null);
        if (saved != null && pos != null && pos.size() == 3) {
            level = saved;
            spawn = CompletableFuture.completedFuture(new Vec3(number(pos, 0), number(pos, 1), number(pos, 2)));
            ListTag rotation = data.get().getList("Rotation").orElse(new ListTag());
            yaw = rotation.size() == 2 ? (float) number(rotation, 0) : 0.0F;
            pitch = rotation.size() == 2 ? (float) number(rotation, 1) : 0.0F;
        } else {
            level = server.findRespawnDimension();
            LevelData.RespawnData respawn = level.getRespawnData();
            spawn = PlayerSpawnFinder.findSpawn(level, respawn.pos());
            yaw = respawn.yaw();
            pitch = respawn.pitch();
        }
    }

    private static double number(ListTag list, int index) {
        return list.get(index) instanceof NumericTag number ? number.box().doubleValue() : 0.0;
    }

    public boolean tick() {
        if (chunks == null) {
            if (spawn == null || !spawn.isDone()) {
                return false;
            }
            position = spawn.join();
            ticket = new ChunkPos((int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
            chunks = level.getChunkSource().addTicketAndLoadWithRadius(TicketType.PLAYER_SPAWN, ticket, CHUNK_RADIUS)
                    .toCompletableFuture();
        }
        return chunks.isDone();
    }

    public ServerPlayer spawnPlayer(Connection connection, CommonListenerCookie cookie) {
        ServerPlayer player = new ServerPlayer(server, level, cookie.gameProfile(), cookie.clientInformation());
        data.ifPresent(tag -> player.load(TagValueInput.create(new ProblemReporter.Collector(),
                server.registryAccess(), tag)));
        player.snapTo(position.x, position.y, position.z, yaw, pitch);
        server.getPlayerList().placeNewPlayer(connection, player, cookie);
        close();
        return player;
    }

    /** The stand-in's tickets do not time out, so there is nothing to renew. */
    public void keepAlive() {
    }

    public void close() {
        if (ticket != null) {
            level.getChunkSource().removeTicketWithRadius(TicketType.PLAYER_SPAWN, ticket, CHUNK_RADIUS);
            ticket = null;
        }
    }
}
