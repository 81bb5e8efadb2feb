// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (the players on the server: join, save, respawn, leave); not the game's code.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class PlayerList {
    private final MinecraftServer server;
    private final PlayerDataStorage playerIo;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Operators are held in memory only, unlike the game, whose operator list is read from and
     * saved to its operators file in the server folder.
     */
    private final ServerOpList ops = new ServerOpList();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    /** The player's saved document, or empty for a player never saved here. */
    public Optional<CompoundTag> loadPlayerData(NameAndId player) {
        return playerIo.load(player);
    }

    /** Puts a spawned player into its level and the list, then tells the JOIN listeners. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        connection.setListener(listener);
        ServerLevel level = player.level();
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        // Only the command tree goes to the client here; the game's placeNewPlayer also sends the
        // login, position and player-list packets that start the client's world, and broadcasts a
        // join message.
        server.getCommands().sendCommands(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {
        }, server);
    }

    /** Writes the player's document, statistics and advancements. */
    protected void save(ServerPlayer player) {
        playerIo.save(player);
        player.getStats().save();
        player.getAdvancements().save();
    }

    public void saveAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            save(player);
        }
    }

    /** Saves the player, then takes it out of its level and the list. */
    public void remove(ServerPlayer player) {
        save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        UUID id = player.getUUID();
        if (playersByUUID.get(id) == player) {
            playersByUUID.remove(id);
            stats.remove(id);
            advancements.remove(id);
        }
    }

    /** Disconnects everyone, as at shutdown; each leaves through {@link #remove} when its connection is handled. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            // This stub sends fixed English text, unlike the game, which sends a translatable
            // shutdown message.
            player.connection.disconnect(Component.literal("Server closed"));
        }
    }

    /**
     * Replaces a dead (or End-leaving) player with a new entity at its respawn point. The new
     * player takes over the connection and, through restoreFrom, what survives the respawn.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, Entity.RemovalReason reason) {
        TeleportTransition transition = player.findRespawnPositionAndUseSpawnBlock(!keepInventory,
                TeleportTransition.DO_NOTHING);
        players.remove(player);
        player.level().removePlayerImmediately(player, reason);
        ServerLevel level = transition.newLevel();
        // The new player starts from default client settings, unlike the game, which carries over
        // the old player's ClientInformation.
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), ClientInformation.createDefault());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepInventory);
        fresh.snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(),
                transition.xRot());
        // No respawn packet goes to the client in this stub, unlike the game, which sends one so
        // the client switches to the new player and level.
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        transition.postTeleportTransition().onTransition(fresh);
        return fresh;
    }

    public ServerStatsCounter getPlayerStats(Player player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements result = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(
                server.getAdvancements(), server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"),
                player));
        result.setPlayer(player);
        return result;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerOpList getOps() {
        return ops;
    }

    public void op(NameAndId player) {
        ops.add(new ServerOpListEntry(player));
        ServerPlayer online = getPlayer(player.id());
        if (online != null) {
            server.getCommands().sendCommands(online);
        }
    }

    public boolean isOp(NameAndId player) {
        return ops.get(player) != null;
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            player.connection.send(packet);
        }
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.level().dimension() == dimension) {
                player.connection.send(packet);
            }
        }
    }

    /** The stand-in has no clients that draw the border, so there is nothing to keep in sync. */
    public void addWorldborderListener(ServerLevel level) {
    }
}
