/*
 * Round-trips player profiles through PlayerProfileCodec and PlayerProfileStore in a temporary
 * save directory. The codec prepares a profile from a key, a revision number, a player state
 * compound and the statistics and advancements JSON; the store saves it against the revision the
 * writer expects to replace, and load takes the key and the revision to read. The tests check an
 * exact round trip, refusal of a stale writer, refusal of a state with an unknown section and
 * refusal of a file with one flipped bit.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerProfileStoreTest {
    /**
     * Data version given to store and codec; it matches the DataVersion inside the JSON payloads
     * below.
     */
    private static final int VERSION = 100;
    private static final byte[] STATS = "{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":3}},\"DataVersion\":100}"
            .getBytes(StandardCharsets.UTF_8);
    private static final byte[] ADVANCEMENTS = "{\"DataVersion\":100}".getBytes(StandardCharsets.UTF_8);

    @TempDir Path save;

    /**
     * Builds a player state with each section the codec is shown accepting; the slot argument sets
     * selected_slot so two states can be told apart.
     */
    static CompoundTag state(int slot) {
        CompoundTag state = new CompoundTag();
        ListTag inventory = new ListTag();
        CompoundTag stack = new CompoundTag();
        stack.putString("id", "minecraft:stone");
        stack.putInt("count", 12);
        inventory.add(stack);
        state.put("inventory", inventory);
        state.put("ender_chest", new ListTag());
        state.put("equipment", new CompoundTag());
        state.put("attributes", new ListTag());
        state.put("effects", new ListTag());
        state.putInt("selected_slot", slot);
        CompoundTag experience = new CompoundTag();
        experience.putInt("level", 5); experience.putInt("total", 80); experience.putFloat("progress", 0.25f);
        state.put("experience", experience);
        state.putFloat("health", 17.5f);
        state.putFloat("absorption", 0f);
        CompoundTag food = new CompoundTag();
        food.putInt("level", 18); food.putFloat("saturation", 2.5f); food.putFloat("exhaustion", 0.5f);
        state.put("food", food);
        return state;
    }

    @Test
    void savedProfileLoadsBackUnchanged() throws Exception {
        ProfileStorageLimits limits = ProfileStorageLimits.defaults();
        PlayerProfileStore store = new PlayerProfileStore(save, limits, VERSION);
        PlayerProfileCodec codec = new PlayerProfileCodec(limits, VERSION);
        ProfileKey key = new ProfileKey(UUID.randomUUID(), UUID.randomUUID());

        // Saving over revision 0 creates the first published revision, which load then reads as
        // revision 1.
        store.save(codec.prepare(key, 1, state(3), STATS, ADVANCEMENTS), 0);
        PlayerProfile loaded = store.load(key, 1);

        assertEquals(state(3), loaded.playerState());
        assertArrayEquals(STATS, loaded.statisticsJson());
        assertArrayEquals(ADVANCEMENTS, loaded.advancementsJson());
        // A second writer still expecting revision 0 must not replace the published profile.
        var stale = assertThrows(ProfileStorageException.class,
                () -> store.save(codec.prepare(key, 1, state(4), STATS, ADVANCEMENTS), 0));
        assertEquals(ProfileStorageException.Code.RECOVERY_REQUIRED, stale.code());
        // A writer that names revision 1 as the one it replaces publishes revision 2.
        store.save(codec.prepare(key, 2, state(4), STATS, ADVANCEMENTS), 1);
        assertEquals(state(4), store.load(key, 2).playerState());
    }

    @Test
    void foreignSectionAndTamperedFileAreRefused() throws Exception {
        ProfileStorageLimits limits = ProfileStorageLimits.defaults();
        PlayerProfileStore store = new PlayerProfileStore(save, limits, VERSION);
        PlayerProfileCodec codec = new PlayerProfileCodec(limits, VERSION);
        ProfileKey key = new ProfileKey(UUID.randomUUID(), UUID.randomUUID());
        CompoundTag extra = state(0);
        // position is not among the sections state() builds, and prepare refuses the state as
        // CORRUPT before any save.
        extra.put("position", StringTag.valueOf("elsewhere"));
        assertEquals(ProfileStorageException.Code.CORRUPT, assertThrows(ProfileStorageException.class,
                () -> codec.prepare(key, 1, extra, STATS, ADVANCEMENTS)).code());

        store.save(codec.prepare(key, 1, state(0), STATS, ADVANCEMENTS), 0);
        // Profiles are stored per group, then per player, under hworld/player-profiles/groups.
        Path file = save.resolve("hworld/player-profiles/groups/" + key.groupId() + "/" + key.playerId() + ".dat");
        byte[] bytes = Files.readAllBytes(file);
        // XOR with 0x40 flips one bit of the middle byte; load must report CORRUPT rather than
        // return changed data.
        bytes[bytes.length / 2] ^= 0x40;
        Files.write(file, bytes);
        assertEquals(ProfileStorageException.Code.CORRUPT,
                assertThrows(ProfileStorageException.class, () -> store.load(key, 1)).code());
    }
}
