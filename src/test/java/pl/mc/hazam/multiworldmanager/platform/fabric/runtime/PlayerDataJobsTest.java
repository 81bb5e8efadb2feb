/*
 * Tests the per-group player-data swap on one server started once for the whole class. The
 * overworld stays in `main`, and the nether is assigned to a group created by console command,
 * whose name is taken from the command's reply. Each test joins a fresh player and moves it with
 * `teleport`: a vanilla `tp`, then ticking until the dimension changes, then `settle` until no
 * inventory work remains. Results are read back from disk through the transfer ledger, the arena
 * profile store and the native `.dat` file. `leaveAll` disconnects everyone after each test, and
 * the shutdown test runs last and sets `stopped` so later hooks skip the closed server.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PlayerDataStorage;

import pl.mc.hazam.multiworldmanager.TestServer;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.playerdata.activation.PlayerDataActivationGate;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.PlayerProfileStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileKey;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;

/**
 * The player-data jobs on one started server: the overworld is in {@code main}, the nether in a
 * second inventory group. Each test has its own player and leaves it logged out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerDataJobsTest {
    @TempDir
    static Path root;
    static TestServer host;
    /**
     * The world save resolved to its real path; every disk read in the tests, and the `relativize`
     * in the crash test, builds on it.
     */
    static Path save;
    /**
     * The generated name of the group the nether belongs to, used as the profile key for reading
     * arena state.
     */
    static String arena;
    /**
     * Set only by the shutdown test, so the after-each and after-all hooks do not touch a server
     * that is already closed.
     */
    static boolean stopped;

    @BeforeAll
    static void start() throws IOException {
        host = TestServer.start(root);
        save = root.resolve("world").toRealPath();
        // The greedy pattern drops everything up to the last ", " of the first reply line, leaving
        // only the group name.
        arena = host.console("hworld inventory group create name:arena").getFirst().replaceAll(".*, ", "");
        // From here on, any move between the overworld and the nether crosses groups and triggers
        // a swap.
        host.console("hworld inventory group assign world:minecraft:the_nether group:arena");
    }

    @AfterAll
    static void stop() {
        // If the shutdown test already closed the server, a second close is skipped.
        if (!stopped) host.close();
    }

    @AfterEach
    void leaveAll() {
        // The player list is copied first because `leave` disconnects players and shrinks the live
        // list while it is being walked.
        if (!stopped) List.copyOf(host.server.getPlayerList().getPlayers()).forEach(PlayerDataJobsTest::leave);
    }

    @Test
    void transferBetweenGroupsSwapsTheWholeState() {
        // Stone, 7 levels and 12 health are set in `main`. The nether arrives empty, with 0 levels
        // and 20 health. The return restores `main`, and a second nether trip shows the arena kept
        // its dirt.
        ServerPlayer player = join("Alex");
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        player.experienceLevel = 7;
        player.setHealth(12);
        player = teleport(player, Level.NETHER);
        assertEquals("", items(player));
        assertEquals(0, player.experienceLevel);
        assertEquals(20, player.getHealth());
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        player = teleport(player, Level.OVERWORLD);
        assertEquals("minecraft:stone*5", items(player));
        assertEquals(7, player.experienceLevel);
        assertEquals(12, player.getHealth());
        player = teleport(player, Level.NETHER);
        assertEquals("minecraft:dirt*3", items(player));
    }

    @Test
    void loginPlacesThePlayerWithItsGroupsStateAndANewPlayerGetsAFirstSave() throws IOException {
        ServerPlayer player = join("Bea");
        PlayerTransferState first = ledger(player.getUUID());
        // The first login already leaves a ledger with no swap and `main` active.
        assertEquals(4, first.revision());
        assertEquals("main", first.activeGroup());
        // A new player gets a native file straight after joining, before any logout.
        assertTrue(Files.isRegularFile(save.resolve("players/data/" + player.getUUID() + ".dat")));
        player = teleport(player, Level.NETHER);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        // Logging out in the nether and back in must restore both the nether position and the
        // arena inventory.
        leave(player);
        player = join("Bea");
        assertEquals(Level.NETHER, player.level().dimension());
        assertEquals("minecraft:dirt*3", items(player));
    }

    @Test
    void autosaveCheckpointsAndLogoutSavesTheActiveGroup() throws IOException {
        ServerPlayer player = teleport(join("Cid"), Level.NETHER);
        UUID id = player.getUUID();
        PlayerTransferState before = ledger(id);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        // `saveAll` starts the checkpoint, one tick lets it begin, and `settle` waits for it to
        // finish before the ledger is read again.
        host.server.getPlayerList().saveAll();
        host.tick(1);
        settle();
        PlayerTransferState after = ledger(id);
        assertEquals(before.revision() + 3, after.revision());
        // Only the arena profile advances by one revision, since the player is in the arena's
        // world.
        assertEquals(before.profileRevision(arena) + 1, after.profileRevision(arena));
        assertEquals("minecraft:dirt*3", items(profile(id)));
        player.getInventory().setItem(1, new ItemStack(Items.STONE, 2));
        leave(player);
        // The stone added after the checkpoint reaches the profile only through the logout save.
        assertEquals("minecraft:dirt*3,minecraft:stone*2", items(profile(id)));
        // With no session left the runtime reports verified safety, so the gate leaves VERIFICATION_REQUIRED.
        host.tickUntil(() -> ((WorldManagerBootstrap) WorldManagers.current().orElseThrow()).playerDataActivation()
                .mode() == PlayerDataActivationGate.Mode.READY_TO_START);
    }

    @Test
    void respawnKeepsTheDestinationGroupsState() throws IOException {
        ServerPlayer player = join("Eve");
        UUID id = player.getUUID();
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        player = teleport(player, Level.NETHER);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        // Health 0 kills the player; `dead` keeps the old object because respawn puts a new
        // `ServerPlayer` into the player list.
        player.setHealth(0);
        ServerPlayer dead = player;
        player.connection.handleClientCommand(new ServerboundClientCommandPacket(
                ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        // Waits for the player list to hold a different instance for the UUID, which marks the
        // respawn as done.
        host.tickUntil(() -> host.server.getPlayerList().getPlayer(id) != dead);
        settle();
        // The old reference is stale after respawn, so the new instance is fetched.
        player = host.server.getPlayerList().getPlayer(id);
        // Without a respawn point the player respawns at the world spawn, in main.
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(player.isAlive());
        // Respawning in the overworld swaps `main`'s stone back in.
        assertEquals("minecraft:stone*5", items(player));
        PlayerTransferState state = ledger(id);
        // No transfer is left pending after the respawn swap.
        assertNull(state.pending());
        assertEquals("main", state.activeGroup());
        // The arena keeps what the death left of it: nothing, as keepInventory is off.
        assertEquals("", items(profile(id)));
    }

    @Test
    void crashRecoveryCompletesAnInterruptedTransferOnTheNextLogin() throws IOException {
        ServerPlayer player = join("Finn");
        UUID id = player.getUUID();
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        // The teleport is only queued, so the journal can be caught at `APPLYING` before the swap
        // finishes.
        startTeleport("Finn", Level.NETHER);
        tickUntilJournal(id, PlayerTransferState.Phase.APPLYING);
        // Snapshots every save file whose path contains the UUID, as the disk stood mid-apply.
        Map<Path, byte[]> crash = files(id);
        assertEquals(PlayerTransferState.Phase.APPLYING, ledger(id).pending().phase());
        // The swap is allowed to finish and the player logs out, so the snapshot written back
        // below replaces newer state.
        settle();
        leave(player);
        // The next start finds what the crash left on disk.
        for (Path file : files(id).keySet()) Files.delete(file);
        for (Map.Entry<Path, byte[]> file : crash.entrySet()) {
            Files.createDirectories(file.getKey().getParent());
            Files.write(file.getKey(), file.getValue());
        }
        // Recovery commits the transfer from the journal and its files; the login then takes the
        // player back to where the native file placed it, in main.
        player = join("Finn");
        // Recovery on login leaves no pending transfer in the ledger.
        assertNull(ledger(id).pending());
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertEquals("minecraft:stone*5", items(player));
        // Only the writer markers stay behind.
        assertEquals(List.of(), files(id).keySet().stream().map(save::relativize).map(Path::toString)
                .filter(file -> file.startsWith("hworld/player-profiles/recovery/") && !file.endsWith(".lck")).toList());
        // The native file again holds `main`'s stone after recovery.
        assertEquals("minecraft:stone*5", items(nativeDocument(id).getList("Inventory").orElseThrow()));
    }

    @Test
    void nativeFilesKeepMainWhileAwayAndTheSwapFreezesThePlayer() throws IOException {
        ServerPlayer player = join("Gus");
        UUID id = player.getUUID();
        player.getInventory().setItem(0, new ItemStack(Items.STONE, 5));
        startTeleport("Gus", Level.NETHER);
        // Waits only for `STARTED`, so the edits below land while the swap is under way.
        tickUntilJournal(id, PlayerTransferState.Phase.STARTED);
        // The dirt and the 4 levels given mid-swap do not show, as the asserts below check: the
        // player still holds stone and 0 levels.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        player.giveExperienceLevels(4);
        assertEquals("minecraft:stone*5", items(player));
        assertEquals(0, player.experienceLevel);
        // A group change is refused with `inventory.busy` while inventory work is pending.
        assertEquals(List.of("inventory.busy"), host.console("hworld inventory group create name:late"));
        settle();
        player = host.server.getPlayerList().getPlayer(id);
        assertEquals(Level.NETHER, player.level().dimension());
        // The live player now holds dirt in the arena, while the native file must keep `main`'s
        // stone.
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        // A native save while away writes main's inventory with the live position.
        new PlayerDataStorage(save.resolve("players/data")).save(player);
        assertEquals("minecraft:stone*5", items(nativeDocument(id).getList("Inventory").orElseThrow()));
        // The native save keeps the live dimension even though the inventory it writes is
        // `main`'s.
        assertEquals("minecraft:the_nether", nativeDocument(id).getString("Dimension").orElseThrow());
        leave(player);
        // Logging out from the nether still leaves `main`'s inventory in the native file.
        assertEquals("minecraft:stone*5", items(nativeDocument(id).getList("Inventory").orElseThrow()));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownSavesTheOnlinePlayers() throws IOException {
        ServerPlayer player = teleport(join("Dan"), Level.NETHER);
        player.getInventory().setItem(0, new ItemStack(Items.DIRT, 3));
        // `stopped` is set before `close` so the hooks skip the server even if an assert below
        // fails.
        stopped = true;
        host.close();
        // The profile and ledger are read from disk after shutdown, which proves the close saved
        // the online player.
        assertEquals("minecraft:dirt*3", items(profile(player.getUUID())));
        assertNull(ledger(player.getUUID()).pending());
    }

    private static ServerPlayer join(String name) {
        ServerPlayer player = host.join(name);
        // The player is made an operator as soon as it joins, before `settle` waits out the
        // login's inventory work.
        host.server.getPlayerList().op(player.nameAndId());
        settle();
        return player;
    }

    private static void leave(ServerPlayer player) {
        player.connection.disconnect(Component.literal("bye"));
        // Waits until the player list drops the UUID, then lets the logout save finish.
        host.tickUntil(() -> host.server.getPlayerList().getPlayer(player.getUUID()) == null);
        settle();
    }

    /** A vanilla teleport between the groups' worlds, run until the swap is over. */
    private static ServerPlayer teleport(ServerPlayer player, ResourceKey<Level> level) {
        // The command targets the player by name, so the game profile name is passed on.
        startTeleport(player.getGameProfile().name(), level);
        // Polls the same player object, whose level changes in place once the teleport applies.
        host.tickUntil(() -> player.level().dimension() == level);
        settle();
        return player;
    }

    /** Issues the teleport without ticking, so nothing of the swap has run yet. */
    private static void startTeleport(String name, ResourceKey<Level> level) {
        // Runs from the server's own command source as `execute in <dimension> run tp <name> 0 70
        // 0`.
        host.server.getCommands().performPrefixedCommand(host.server.createCommandSourceStack(),
                "execute in " + level.identifier() + " run tp " + name + " 0 70 0");
    }

    private static void settle() {
        // Ticks until the lifecycle bound to the server reports no pending inventory work.
        host.tickUntil(() -> !MinecraftPlayerDataLifecycle.bound(host.server).hasInventoryWork());
    }

    /** Ticks one at a time until the journal on disk is at the phase; the game thread then waits. */
    private static void tickUntilJournal(UUID id, PlayerTransferState.Phase phase) {
        // Reads the ledger from disk on every tick until its pending phase matches.
        host.tickUntil(() -> {
            try {
                PlayerTransferState.Pending pending = ledger(id).pending();
                return pending != null && pending.phase() == phase;
            } catch (IOException | RuntimeException changing) {
                return false;
            }
        });
    }

    private static PlayerTransferState ledger(UUID id) throws IOException {
        // A new store on each call, so every check reads the file currently on disk.
        return new TransferLedgerStore(save).load(id);
    }

    private static CompoundTag profile(UUID id) throws IOException {
        // Loads the arena profile at the revision the ledger records for it and returns only its
        // player state.
        return new PlayerProfileStore(save, ProfileStorageLimits.defaults(),
                SharedConstants.getCurrentVersion().dataVersion().version())
                .load(ProfileKey.of(arena, id), ledger(id).profileRevision(arena)).playerState();
    }

    private static CompoundTag nativeDocument(UUID id) throws IOException {
        // Reads the gzip-compressed native player file with a size budget of 1 << 24 bytes (16
        // MiB).
        return NbtIo.readCompressed(save.resolve("players/data/" + id + ".dat"), NbtAccounter.create(1L << 24));
    }

    /** Every file of the save that belongs to the player, with its bytes. */
    private static Map<Path, byte[]> files(UUID id) throws IOException {
        Map<Path, byte[]> files = new HashMap<>();
        // The walk stream holds directory handles, so it is closed by try-with-resources.
        try (Stream<Path> walk = Files.walk(save)) {
            // Matches on the full path string, so a file counts when any part of its path contains
            // the UUID.
            for (Path file : walk.filter(Files::isRegularFile).filter(file -> file.toString().contains(id.toString()))
                    .toList()) {
                files.put(file, Files.readAllBytes(file));
            }
        }
        return files;
    }

    private static String items(ServerPlayer player) {
        // Lists the non-empty slots in slot order as `id*count` joined by commas; an empty
        // inventory gives "".
        return IntStream.range(0, player.getInventory().getContainerSize()).mapToObj(player.getInventory()::getItem)
                .filter(stack -> !stack.isEmpty())
                .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()) + "*" + stack.getCount())
                .collect(Collectors.joining(","));
    }

    private static String items(CompoundTag profileState) {
        // Profiles store their stacks under lower-case `inventory`, unlike the native `Inventory`
        // key.
        return items(profileState.getList("inventory").orElseThrow());
    }

    private static String items(List<Tag> stacks) {
        return stacks.stream().map(CompoundTag.class::cast)
                .map(stack -> stack.getString("id").orElseThrow() + "*" + stack.getInt("count").orElse(1))
                .collect(Collectors.joining(","));
    }
}
