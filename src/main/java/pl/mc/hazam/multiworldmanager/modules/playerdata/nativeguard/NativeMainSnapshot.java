/*
 * Captures a fixed set of fields from a player's complete native NBT, validates them, and later
 * writes them over other documents for the same player and data version. capture checks identity,
 * required tag types and value ranges, projects the fields in FIELDS, walks the result under the
 * given limits and keeps a deep copy along with the byte estimate from that walk. protect
 * overwrites or removes those fields in an outgoing tag. preserveMainIn does the same on a copy of
 * a fresh document and validates it before and after. The byte estimate from validateBudget is
 * what NativeMainSaveGuard charges against its budget.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;

/**
 * A detached copy of the stable MAIN fields of one player's native data.
 *
 * <p>The snapshot is not limited to the inventory payload: it also covers
 * experience, health, food, effects and attributes.
 */
public final class NativeMainSnapshot {
    /**
     * When a field is absent from the snapshot, protect removes it from the target, so the target
     * ends up matching the snapshot exactly for every listed field.
     */
    private static final Set<String> FIELDS = Set.of(
            "Inventory", "EnderItems", "equipment", "SelectedItemSlot", "XpP", "XpLevel", "XpTotal",
            "XpSeed", "Score", "Health", "AbsorptionAmount", "foodLevel", "foodTickTimer",
            "foodSaturationLevel", "foodExhaustionLevel", "active_effects", "attributes");
    private final UUID playerId;
    private final int dataVersion;
    /**
     * Never handed out; protect writes copies of its tags so the frozen values cannot be changed
     * from outside.
     */
    private final CompoundTag projection;
    private final long retainedBytes;

    private NativeMainSnapshot(final UUID playerId, final int dataVersion, final CompoundTag projection,
            final long retainedBytes) {
        this.playerId = playerId;
        this.dataVersion = dataVersion;
        this.projection = projection;
        this.retainedBytes = retainedBytes;
    }

    public static NativeMainSnapshot capture(
            final UUID playerId,
            final CompoundTag completeMain,
            final int dataVersion,
            final ProfileStorageLimits limits) {
        Objects.requireNonNull(limits);
        requireIdentity(completeMain, playerId, dataVersion);
        // Inventory, EnderItems and attributes must be present as lists of compounds, while
        // equipment and active_effects are checked only if they are present.
        for (final String field : List.of("Inventory", "EnderItems", "attributes")) {
            require(completeMain.get(field) instanceof ListTag, "Missing native list: " + field);
            for (final var entry : completeMain.getList(field).orElseThrow()) {
                require(entry instanceof CompoundTag, "Invalid native list entry: " + field);
            }
        }
        if (completeMain.contains("equipment")) {
            require(completeMain.get("equipment") instanceof CompoundTag, "Invalid native equipment");
        }
        if (completeMain.contains("active_effects")) {
            require(completeMain.get("active_effects") instanceof ListTag, "Invalid native effects");
            for (final var entry : completeMain.getList("active_effects").orElseThrow()) {
                require(entry instanceof CompoundTag, "Invalid native effect entry");
            }
        }
        for (final String field : List.of(
                "SelectedItemSlot", "XpLevel", "XpTotal", "XpSeed", "Score", "foodLevel", "foodTickTimer")) {
            require(completeMain.get(field) instanceof IntTag, "Missing native integer: " + field);
        }
        final int slot = completeMain.getInt("SelectedItemSlot").orElseThrow();
        // Only slot values from 0 to 8 are accepted.
        require(slot >= 0 && slot <= 8, "Invalid selected slot");
        for (final String field : List.of("XpLevel", "XpTotal", "foodLevel", "foodTickTimer")) {
            require(completeMain.getInt(field).orElseThrow() >= 0, "Negative native value: " + field);
        }
        for (final String field : List.of("XpP", "Health", "AbsorptionAmount", "foodSaturationLevel", "foodExhaustionLevel")) {
            // A missing or non-float field becomes NaN and fails the finiteness check; XpP must
            // also lie in 0..1.
            final float value = completeMain.getFloat(field).orElse(Float.NaN);
            require(Float.isFinite(value) && value >= 0.0F && (!field.equals("XpP") || value <= 1.0F),
                    "Invalid native number: " + field);
        }
        // The put calls share tags with completeMain; the copy taken at construction detaches the
        // snapshot from it.
        final var selected = new net.minecraft.nbt.CompoundTag();
        for (final var field : FIELDS) {
            final var value = completeMain.get(field);
            if (value != null) selected.put(field, value);
        }
        // Slot 0 counts visited tags and slot 1 sums the estimated bytes; only the byte sum is
        // kept as retainedBytes.
        final var budget = new long[] {0L, 0L};
        validateBudget(selected, 0, budget, limits);
        return new NativeMainSnapshot(Objects.requireNonNull(playerId), dataVersion, selected.copy(), budget[1]);
    }

    public java.util.UUID playerId() { return playerId; }

    public int dataVersion() { return dataVersion; }

    public long retainedBytes() { return retainedBytes; }

    public net.minecraft.nbt.CompoundTag preserveMainIn(
            final net.minecraft.nbt.CompoundTag fresh,
            final ProfileStorageLimits limits) {
        // The check runs again after protect because the inserted fields can push a document that
        // was within the limits past them.
        validateComplete(playerId, fresh, dataVersion, limits);
        final var result = fresh.copy();
        protect(result);
        validateComplete(playerId, result, dataVersion, limits);
        return result;
    }

    public static void validateComplete(
            final UUID playerId, final CompoundTag nativeData,
            final int version, final ProfileStorageLimits limits) {
        requireIdentity(nativeData, playerId, version);
        validateBudget(nativeData, 0, new long[] {0L, 0L}, limits);
    }

    /**
     * Throws on an identity mismatch before changing anything; otherwise it mutates outgoing in
     * place.
     */
    void protect(final net.minecraft.nbt.CompoundTag outgoing) {
        requireIdentity(outgoing, playerId, dataVersion);
        for (final String field : FIELDS) {
            final var frozen = projection.get(field);
            if (frozen == null) outgoing.remove(field);
            else outgoing.put(field, frozen.copy());
        }
    }

    private static void requireIdentity(final CompoundTag data, final UUID playerId, final int version) {
        // A missing DataVersion yields -1, and version must be positive, so a missing DataVersion
        // can never match.
        require(data.get("DataVersion") instanceof IntTag && data.getInt("DataVersion").orElse(-1) == version
                && version > 0, "Native data-version mismatch");
        final int[] uuid = data.getIntArray("UUID").orElseThrow(() -> new IllegalArgumentException("Missing native UUID"));
        require(uuid.length == 4, "Invalid native UUID");
        // The four ints are joined high word first; the low halves are masked so that a value such
        // as -1 adds 0xFFFFFFFF instead of sign-extending over the high bits.
        final UUID found = new UUID(((long) uuid[0] << 32) | (uuid[1] & 0xFFFFFFFFL),
                ((long) uuid[2] << 32) | (uuid[3] & 0xFFFFFFFFL));
        require(found.equals(playerId), "Native player identity mismatch");
    }

    private static void validateBudget(final Tag tag, final int depth,
            final long[] used, final ProfileStorageLimits limits) {
        // Every visited tag adds one to the element count, and depth is checked on entry, so
        // oversized trees fail partway through the walk.
        require(depth <= limits.depth() && ++used[0] <= limits.elements(),
                "Native main snapshot complexity limit exceeded");
        if (tag instanceof CompoundTag compound) {
            // Fixed estimates are used: 48 per compound, 32 plus 2 per char for each key, and 37
            // plus 4 per entry for lists (3 entries add 49); leaf tags add their sizeInBytes.
            used[1] += 48L;
            for (final var entry : compound.entrySet()) {
                requireUtf(entry.getKey());
                used[1] += 32L + 2L * entry.getKey().length();
                validateBudget(entry.getValue(), depth + 1, used, limits);
            }
        } else if (tag instanceof ListTag list) {
            used[1] += 37L + 4L * list.size();
            for (final var child : list) validateBudget(child, depth + 1, used, limits);
        } else {
            if (tag instanceof StringTag) {
                requireUtf(tag.asString().orElseThrow());
            }
            final int size = tag.sizeInBytes();
            require(size >= 0, "Native tag size overflow");
            used[1] += size;
        }
        // The byte limit is checked after every tag, so the walk stops as soon as the running
        // total passes it.
        require(used[1] <= limits.uncompressedBytes(), "Native main snapshot memory limit exceeded");
    }

    /**
     * Counts modified UTF-8 bytes: 1 for chars 0x01 to 0x7F, 2 for NUL and chars up to 0x7FF (such
     * as é at 0xE9), and 3 for everything else, including each surrogate.
     */
    private static void requireUtf(final String text) {
        // Each char takes at least one byte, so a string with more than 65,535 chars is rejected
        // without counting.
        require(text.length() <= 65_535, "Native NBT string exceeds modified-UTF limit");
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            final char value = text.charAt(i);
            bytes += value >= 0x0001 && value <= 0x007F ? 1 : value <= 0x07FF ? 2 : 3;
            require(bytes <= 65_535, "Native NBT string exceeds modified-UTF limit");
        }
    }

    private static void require(final boolean valid, final String reason) {
        if (!valid) throw new IllegalArgumentException(reason);
    }
}
