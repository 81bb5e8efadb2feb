/*
 * Projects the profile fields of a native player tag into a profile state tag with its own keys,
 * grouping experience and food into nested tags. food converts the food group back to native keys.
 * Every required key is read with orElseThrow, so a missing key throws; only equipment and effects
 * default to empty tags.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;

import pl.mc.hazam.multiworldmanager.modules.playerdata.nativeguard.NativeMainSnapshot;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;

/** Copies the profile fields of a native player document into a separate profile state tag. */
public final class NativeProfileProjection {
    private NativeProfileProjection() {
    }

    public static CompoundTag capture(UUID player, CompoundTag nativeData, int version,
                                      ProfileStorageLimits limits) {
        // Runs the native snapshot with the same limits first; its result is unused here, so any
        // rejection it raises stops the projection.
        NativeMainSnapshot.capture(player, nativeData, version, limits);
        CompoundTag state = new CompoundTag();
        // The lists and compounds are copied so the state tag shares no mutable tags with the
        // native document.
        state.put("inventory", nativeData.getList("Inventory").orElseThrow().copy());
        state.put("ender_chest", nativeData.getList("EnderItems").orElseThrow().copy());
        state.put("equipment", nativeData.getCompound("equipment").orElseGet(CompoundTag::new).copy());
        state.put("attributes", nativeData.getList("attributes").orElseThrow().copy());
        state.put("effects", nativeData.getList("active_effects").orElseGet(ListTag::new).copy());
        state.putInt("selected_slot", nativeData.getInt("SelectedItemSlot").orElseThrow());
        state.putFloat("health", nativeData.getFloat("Health").orElseThrow());
        state.putFloat("absorption", nativeData.getFloat("AbsorptionAmount").orElseThrow());
        CompoundTag xp = new CompoundTag();
        xp.putInt("level", nativeData.getInt("XpLevel").orElseThrow());
        xp.putInt("total", nativeData.getInt("XpTotal").orElseThrow());
        xp.putFloat("progress", nativeData.getFloat("XpP").orElseThrow());
        xp.putInt("seed", nativeData.getInt("XpSeed").orElseThrow());
        xp.putInt("score", nativeData.getInt("Score").orElseThrow());
        state.put("experience", xp);
        CompoundTag food = new CompoundTag();
        food.putInt("level", nativeData.getInt("foodLevel").orElseThrow());
        food.putInt("tick_timer", nativeData.getInt("foodTickTimer").orElseThrow());
        food.putFloat("saturation", nativeData.getFloat("foodSaturationLevel").orElseThrow());
        food.putFloat("exhaustion", nativeData.getFloat("foodExhaustionLevel").orElseThrow());
        state.put("food", food);
        return state;
    }

    public static CompoundTag food(CompoundTag state) {
        CompoundTag source = state.getCompound("food").orElseThrow();
        CompoundTag result = new CompoundTag();
        result.putInt("foodLevel", integer(source, "level"));
        int timer = integer(source, "tick_timer");
        // A negative tick timer is rejected; level and the two floats are passed through
        // unchecked.
        if (timer < 0) throw new IllegalArgumentException("Negative profile food timer");
        result.putInt("foodTickTimer", timer);
        result.putFloat("foodSaturationLevel", source.getFloat("saturation").orElseThrow());
        result.putFloat("foodExhaustionLevel", source.getFloat("exhaustion").orElseThrow());
        return result;
    }

    static int integer(CompoundTag tag, String key) {
        // The stored tag must itself be an IntTag, so a missing key or any other tag type throws
        // IllegalArgumentException.
        if (!(tag.get(key) instanceof IntTag))
            throw new IllegalArgumentException("Missing profile integer: " + key);
        return tag.getInt(key).orElseThrow();
    }
}
