/*
 * Makes an already-read player document visible to code deeper in the same call. run installs the
 * player id and document in a ThreadLocal while the supplier runs, then restores any outer value.
 * override, called from inside that loader, returns a copy of the installed document for a
 * matching id and the loader's own result otherwise.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.runtime;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;

/** Lets the synchronous boundary expose an already-read document inside Minecraft's NameAndId loader call. */
public final class LoginPlayerDataScope {
    private record Value(UUID player, Optional<CompoundTag> data) {
    }

    private static final ThreadLocal<Value> CURRENT = new ThreadLocal<>();

    private LoginPlayerDataScope() {
    }

    public static Optional<CompoundTag> override(NameAndId player, Optional<CompoundTag> original) {
        Value value = CURRENT.get();
        // A copy is made on each call so callers may mutate it; an installed empty Optional yields
        // empty, not the original.
        return value != null && value.player().equals(player.id()) ? value.data().map(CompoundTag::copy) : original;
    }

    public static <T> T run(NameAndId player, Optional<CompoundTag> data, Supplier<T> action) {
        Value previous = CURRENT.get();
        CURRENT.set(new Value(player.id(), data));
        try {
            return action.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
