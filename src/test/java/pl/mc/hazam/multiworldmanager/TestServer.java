package pl.mc.hazam.multiworldmanager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.launch.MixinAgent;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import pl.mc.hazam.multiworldmanager.platform.fabric.FabricModPlatform;

/**
 * The tests' host: the mod's platform started behind the hazam_core gate, then the stand-in server
 * started from code on a temporary directory (each test class runs in its own JVM).
 */
public final class TestServer implements AutoCloseable {
    private static boolean platformInitialized;

    /** A flat generator template, as an admin writes one under config/multiworld-hazam-manager/templates. */
    public static final String FLAT = """
            {"schema_version": 1, "id": "%s", "name": "Flat", "world": {"type": "minecraft:overworld",
             "generator": "minecraft:flat"}, "flat": {"biome": "minecraft:plains",
             "layers": [{"block": "minecraft:stone", "height": 3}]}}""";

    public final Path root;
    public final MinecraftServer server;
    private final Map<String, Connection> connections = new HashMap<>();

    private TestServer(Path root, MinecraftServer server) {
        this.root = root;
        this.server = server;
    }

    public static synchronized TestServer start(Path root) throws IOException {
        System.setProperty("fabric.configDir", root.resolve("config").toString());
        if (!platformInitialized) {
            // Every mixin applies now, as at the launcher's start, or the JVM stops.
            MixinAgent.applyAll();
            new FabricModPlatform(HazamMultiworldMenager.MOD_ID).initialize();
            platformInitialized = true;
        }
        MinecraftServer server = new MinecraftServer(root.resolve("world"));
        server.start();
        return new TestServer(root, server);
    }

    /** Starts with the "flat" template on disk and, in a new group "survival", the given worlds made from it. */
    public static TestServer startWithFlatWorlds(Path root, String... worlds) throws IOException {
        Files.writeString(Files.createDirectories(root.resolve("config/multiworld-hazam-manager/templates"))
                .resolve("flat.json"), FLAT.formatted("flat"));
        TestServer host = start(root);
        host.console("hworld group create name:survival");
        for (String world : worlds) {
            host.settled(host.console("hworld create world name:" + world + " group:survival template:flat"));
        }
        return host;
    }

    public Path config(String file) {
        return root.resolve("config/multiworld-hazam-manager").resolve(file);
    }

    /** Runs a console command and returns its replies once the first one has arrived. */
    public List<String> console(String command) {
        return run(server.createCommandSourceStack(), command);
    }

    /** Runs a command as the player and returns its replies once the first one has arrived. */
    public List<String> command(ServerPlayer player, String command) {
        return run(player.createCommandSourceStack(), command);
    }

    private List<String> run(CommandSourceStack source, String command) {
        List<String> replies = new ArrayList<>();
        server.getCommands().performPrefixedCommand(source.withSource(new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                replies.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }
        }), command);
        tickUntil(() -> !replies.isEmpty());
        tick(5);
        return replies;
    }

    /** Ticks until the last reply is no longer the notice of a pending operation but its result. */
    public List<String> settled(List<String> replies) {
        Set<String> pending = Set.of("commands.world_manager_commands.f685ce0be1", "template_apply.preparing");
        tickUntil(() -> !pending.contains(replies.getLast()));
        return replies;
    }

    public ServerPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        connect(name);
        tickUntil(() -> server.getPlayerList().getPlayer(id) != null);
        return server.getPlayerList().getPlayer(id);
    }

    public Connection connect(String name) {
        Connection connection = server.connect(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        connections.put(name, connection);
        return connection;
    }

    /** Makes the named player an operator, before or after joining. */
    public void op(String name) {
        server.getPlayerList().op(new NameAndId(UUID.nameUUIDFromBytes(name.getBytes()), name));
    }

    /** The system chat lines sent to the player over its latest connection. */
    public List<String> chat(ServerPlayer player) {
        return connections.get(player.getGameProfile().name()).getSentPackets().stream()
                .filter(ClientboundSystemChatPacket.class::isInstance)
                .map(packet -> ((ClientboundSystemChatPacket) packet).content().getString()).toList();
    }

    /** Ticks the server until the stage completes, then returns its value. */
    public <T> T await(CompletionStage<T> stage) {
        CompletableFuture<T> future = stage.toCompletableFuture();
        tickUntil(future::isDone);
        return future.join();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer(() -> true);
    }

    /** Ticks the server until the condition holds; fails after ten seconds. */
    public void tickUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("condition not reached in 10 s");
            server.tickServer(() -> true);
            Thread.onSpinWait();
        }
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
