// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl (the configuration phase of a login); not the game's code.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

/**
 * Prepares the spawn, then places the player as soon as the task is ready; the client's part of
 * the configuration is taken as done at once.
 */
public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final GameProfile gameProfile;
    private ClientInformation clientInformation;
    private PrepareSpawnTask prepareSpawnTask;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection,
            CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.gameProfile = cookie.gameProfile();
        this.clientInformation = cookie.clientInformation();
    }

    @Override
    protected GameProfile playerProfile() {
        return gameProfile;
    }

    public void startConfiguration() {
        returnToWorld();
    }

    /** Starts preparing where the player will spawn. */
    public void returnToWorld() {
        prepareSpawnTask = new PrepareSpawnTask(server, new NameAndId(gameProfile));
        prepareSpawnTask.start(this::send);
    }

    @Override
    public void tick() {
        if (prepareSpawnTask == null) {
            return;
        }
        prepareSpawnTask.keepAlive();
        if (prepareSpawnTask.tick()) {
            handleConfigurationFinished();
        }
    }

    /** Hands the connection to the play phase: the task spawns the player and places it. */
    public void handleConfigurationFinished() {
        PrepareSpawnTask task = prepareSpawnTask;
        prepareSpawnTask = null;
        try {
            task.spawnPlayer(connection, createCookie(clientInformation));
        } catch (RuntimeException failure) {
            task.close();
            disconnect(Component.literal("Failed to join the world: " + failure.getMessage()));
        }
    }

    @Override
    public void onDisconnect(Component reason) {
        if (prepareSpawnTask != null) {
            prepareSpawnTask.close();
            prepareSpawnTask = null;
        }
    }
}
