// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType (a kind of saved data and its codec); not the game's code.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

/** Stored as {@code data/<namespace>/<path>.dat} in the level's folder. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        DataFixTypes dataFixType) {
}
