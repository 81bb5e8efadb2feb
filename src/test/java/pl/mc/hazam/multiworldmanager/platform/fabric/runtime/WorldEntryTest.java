/*
 * Runs one shared server that gains two extra overworld-type worlds, `lobby` and `arena`, created
 * and loaded by console command. `arena`, the nether and the end are made public, while `lobby`
 * stays closed to players without its permission. The tests share these worlds, so world edits
 * made in one test, such as portal rules, the lobby's public flag or the arena's player limit,
 * stay in effect for the rest. Console edits go through `host.settled`, and teleports tick twice
 * so the entry checks have acted before any assert.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Block;

import pl.mc.hazam.multiworldmanager.TestServer;

/** Entry control, the full-world policy, portal links and admin notices on a started server. */
class WorldEntryTest {
    @TempDir
    static Path root;
    static TestServer host;
    static ServerLevel overworld;
    static ServerLevel lobby;
    static ServerLevel arena;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start(root);
        overworld = host.server.overworld();
        lobby = create("lobby");
        arena = create("arena");
        for (String world : new String[] {"arena", "the_nether", "the_end"}) edit(world, "public", "true");
    }

    /**
     * Created worlds are looked up under the `hazam` namespace with the given name.
     */
    static ServerLevel create(String name) {
        host.settled(host.console("hworld create world name:" + name + " group:primary_world type:minecraft:overworld"));
        host.settled(host.console("hworld load world:" + name));
        return host.server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse("hazam:" + name)));
    }

    static void edit(String world, String parameter, String value) {
        host.settled(host.console("hworld edit world world:" + world + " parameter:" + parameter + " new:" + value));
    }

    static void teleport(ServerPlayer player, ServerLevel level, double x, double z) {
        // Teleports at y 80 with no relative flags and zero rotation, then ticks twice so the
        // entry checks can undo the move.
        player.teleportTo(level, x, 80, z, Set.of(), 0.0F, 0.0F, true);
        host.tick(2);
    }

    static void stepInto(Block portal, ServerPlayer player) {
        // Calls the block's `entityInside` directly with a no-op effect applier, so no portal
        // block needs to stand at the player's position.
        portal.entityInside(portal.defaultBlockState(), player.level(), BlockPos.containing(player.position()), player,
                new InsideBlockEffectApplier() {
                }, false);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    @Test
    void teleportsNeedTheWorldsPermissionAndPassItsPortalRules() {
        ServerPlayer player = host.join("Bob");
        // Alex is made an operator before joining, so only Bob lacks access to the lobby.
        host.op("Alex");
        ServerPlayer operator = host.join("Alex");
        teleport(player, lobby, 0, 0);
        teleport(operator, lobby, 0, 0);
        // Bob is sent back to the overworld and told why; the operator stays in the lobby.
        assertSame(overworld, player.level());
        assertSame(lobby, operator.level());
        assertTrue(host.chat(player).getLast().endsWith("hworld.world.enter.lobby"), host.chat(player)::toString);

        ServerLevel nether = host.server.getLevel(Level.NETHER);
        ServerLevel end = host.server.getLevel(Level.END);
        // The end now accepts arrivals only from the nether, so the move from the overworld is
        // denied.
        edit("the_end", "portal-from", "the_nether");
        teleport(player, end, 0, 0);
        assertSame(overworld, player.level());
        assertTrue(host.chat(player).getLast().endsWith("worldrules.portal_from_denied: the_end, the_nether"));
        teleport(player, nether, 0, 0);
        // The nether now lets players leave only for the overworld, so the nether-to-end move is
        // denied from the nether's side.
        edit("the_nether", "portal-to", "overworld");
        teleport(player, end, 0, 0);
        assertSame(nether, player.level());
        assertTrue(host.chat(player).getLast().contains("worldrules.portal_to_denied: the_nether, the_end"));
    }

    @Test
    void loginIntoAWorldThePlayerMayNoLongerEnterLandsAtTheSafeLocation() {
        ServerPlayer player = host.join("Erin");
        // The lobby is opened so Erin can enter it before logging out.
        edit("lobby", "public", "true");
        // High in the air, so only the entry check can keep the player from logging in there.
        player.teleportTo(lobby, 0, 150, 0, Set.of(), 0.0F, 0.0F, true);
        assertSame(lobby, player.level());
        player.connection.disconnect(Component.literal("bye"));
        host.tickUntil(() -> host.server.getPlayerList().getPlayer(player.getUUID()) == null);
        // The lobby is closed while Erin is offline, so the login must move her out of it.
        edit("lobby", "public", "false");

        ServerPlayer back = host.join("Erin");
        assertSame(overworld, back.level());
        // She lands at the overworld's respawn position.
        assertEquals(overworld.getRespawnData().pos(), BlockPos.containing(back.position()));
    }

    @Test
    void fullWorldSendsTheNextPlayerToTheSafeLocationByItsPolicy() {
        // A limit of one player, with the `tp-safe-location` action for teleports into the arena.
        edit("arena", "player-limit", "1");
        host.settled(host.console("hworld limit set world:arena event:tp action:tp-safe-location"));
        ServerPlayer first = host.join("Carl");
        ServerPlayer second = host.join("Dora");
        teleport(first, arena, 0, 0);
        // Moving Dora to x 200 makes her later return to the overworld's respawn position show as
        // x dropping below 200.
        teleport(second, overworld, 200, 200);
        teleport(second, arena, 0, 0);
        host.tickUntil(() -> second.position().x < 200);
        assertSame(arena, first.level());
        assertSame(overworld, second.level());
        assertEquals(overworld.getRespawnData().pos(), BlockPos.containing(second.position()));
    }

    @Test
    void portalsLeadToTheLinkedWorldWithItsScale() {
        // The nether link scales coordinates 8:1; the end link has no scale and keeps them.
        host.settled(host.console("hworld link from:overworld to:lobby type:nether scale:8:1"));
        host.settled(host.console("hworld link from:overworld to:lobby type:end"));
        host.op("Nina");
        host.op("Ella");
        ServerPlayer nether = host.join("Nina");
        ServerPlayer end = host.join("Ella");
        teleport(nether, overworld, 80.5, 16.5);
        teleport(end, overworld, 40.5, -24.5);
        stepInto(Blocks.NETHER_PORTAL, nether);
        stepInto(Blocks.END_PORTAL, end);
        // Waits until both players have arrived in the lobby.
        host.tickUntil(() -> nether.level() == lobby && end.level() == lobby);

        BlockPos arrival = BlockPos.containing(nether.position());
        // The nether traveller starts at (80.5, 16.5); dividing by 8 gives (10.06, 2.06), which
        // lands in block (10, 2).
        assertEquals(new BlockPos(10, arrival.getY(), 2), arrival);
        // The arrival block holds a nether portal.
        assertTrue(lobby.getBlockState(arrival).is(Blocks.NETHER_PORTAL));
        assertEquals(40.5, end.getX());
        // The end link keeps x 40.5 and z -24.5 unchanged.
        assertEquals(-24.5, end.getZ());
    }

    @Test
    void operatorsAreToldOnJoinOfWorldgenAwaitingApproval() {
        // The world is created but never loaded, and its seed is then edited.
        host.settled(host.console("hworld create world name:pending group:primary_world type:minecraft:overworld"));
        edit("pending", "seed", "7");
        host.op("Olga");
        ServerPlayer operator = host.join("Olga");
        ServerPlayer player = host.join("Nick");
        // The operator gets a notice naming the pending world, while the non-operator gets no chat
        // at all.
        assertTrue(host.chat(operator).contains("messages.worldgen_notice_formatter.da6ebfd4a2: pending"));
        assertTrue(host.chat(player).isEmpty());
    }
}
