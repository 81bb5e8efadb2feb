/*
 * Starts one server and sets per-world flags through the same console edit command an admin uses,
 * then checks the effect on levels and players. Each test is mostly one flag with one observation:
 * PvP, difficulty and hostile removal, monster spawning, frozen weather, hunger and bed respawn.
 * The server and its worlds are shared, so flags set on the overworld in one test (difficulty,
 * weather, hunger, bed respawn) stay set for the tests that run after it.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.worldrules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.TagValueOutput;

import pl.mc.hazam.multiworldmanager.TestServer;

/** Per-world flags set as an admin does, observed on the levels and players through the mixins. */
class WorldRulesTest {
    @TempDir
    static Path root;
    static TestServer host;
    static ServerLevel overworld;
    static ServerLevel end;

    @BeforeAll
    static void start() throws Exception {
        host = TestServer.start(root);
        overworld = host.server.overworld();
        end = host.server.getLevel(Level.END);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    static void edit(String world, String flag, String value) {
        host.settled(host.console("hworld edit world world:" + world + " parameter:" + flag + " new:" + value));
    }

    @Test
    void pvpOffOverridesTheGameRuleOfThatWorldOnly() {
        edit("the_nether", "pvp", "false");
        // Only the nether loses PvP; the overworld keeps its game rule.
        assertFalse(host.server.getLevel(Level.NETHER).isPvpAllowed());
        assertTrue(overworld.isPvpAllowed());
    }

    @Test
    void peacefulWorldKeepsNamedHostilesAndRemovesOthers() {
        edit("the_end", "difficulty", "peaceful");
        assertEquals(Difficulty.PEACEFUL, end.getDifficulty());
        // The end's peaceful setting does not change the overworld's difficulty.
        assertEquals(Difficulty.NORMAL, overworld.getDifficulty());
        Zombie named = new Zombie(EntityTypes.ZOMBIE, end);
        named.setCustomName(Component.literal("Bob"));
        Zombie plain = new Zombie(EntityTypes.ZOMBIE, end);
        end.addFreshEntity(named);
        end.addFreshEntity(plain);
        host.tick(1);
        // One tick in the peaceful end removes the plain zombie while the custom-named one stays.
        assertTrue(plain.isRemoved());
        assertFalse(named.isRemoved());
    }

    @Test
    void monstersSpawnAgainWhenAPeacefulWorldGoesBackToNormal() {
        edit("overworld", "difficulty", "peaceful");
        // Peaceful, then back to normal; a joined player is then needed for ticks until a zombie
        // appears in the overworld.
        edit("overworld", "difficulty", "normal");
        host.join("Watcher");
        host.tickUntil(() -> StreamSupport.stream(overworld.getAllEntities().spliterator(), false)
                .anyMatch(Zombie.class::isInstance));
    }

    @Test
    void frozenWeatherIgnoresTheServerWeather() {
        edit("overworld", "allow-weather", "false");
        host.tick(1);
        host.server.getWeatherData().setRaining(true);
        host.server.getWeatherData().setRainTime(100_000);
        // Rain is forced on with a long rain time, yet after 120 ticks the overworld still is not
        // raining.
        host.tick(120);
        assertFalse(overworld.isRaining());
    }

    @Test
    void hungerOffStopsExhaustion() {
        ServerPlayer player = host.join("Hungry");
        player.causeFoodExhaustion(1.0F);
        edit("overworld", "hunger", "false");
        // The first 1.0 of exhaustion counts; the one added after hunger is turned off is ignored.
        player.causeFoodExhaustion(1.0F);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, host.server.registryAccess());
        player.saveWithoutId(saved);
        // The saved exhaustion must stay 1.0, and the default of -1 exposes a missing key.
        assertEquals(1.0F, saved.buildResult().getFloatOr("foodExhaustionLevel", -1.0F));
    }

    @Test
    void blockedBedRespawnGoesToTheWorldSpawnAndKeepsTheBed() {
        ServerPlayer player = host.join("Sleeper");
        // The bed stands 3 blocks off the world spawn in both x and z.
        BlockPos bed = overworld.getRespawnData().pos().offset(3, 0, 3);
        overworld.setBlockAndUpdate(bed, Blocks.WHITE_BED.defaultBlockState());
        ServerPlayer.RespawnConfig config = new ServerPlayer.RespawnConfig(
                new LevelData.RespawnData(Level.OVERWORLD, bed, 0.0F, 0.0F), false);
        player.setRespawnPosition(config, false);
        edit("overworld", "bed-respawn", "false");

        // With bed respawn off, the lookup returns the world spawn instead of the bed.
        TeleportTransition respawn = player.findRespawnPositionAndUseSpawnBlock(true, TeleportTransition.DO_NOTHING);
        assertEquals(overworld.getRespawnData().pos(), BlockPos.containing(respawn.position()));
        // The player's respawn config object is kept unchanged.
        assertSame(config, player.getRespawnConfig());
        host.tick(1);
        // After one tick the player is told the respawn was blocked.
        assertEquals(List.of("worldrules.respawn_blocked: hworld:bed-respawn"), host.chat(player));
    }
}
