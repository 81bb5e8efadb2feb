/*
 * Lets saved entities with a custom name load in Peaceful levels even when their type is not
 * allowed in Peaceful. When an entity is created from saved data with reason LOAD, in a Peaceful
 * level whose dimension has the named-mob rule enabled, and the data holds a CustomName and an id
 * of a qualifying type, the original is called with ignoreChecks set. Every other case calls the
 * original unchanged.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Optional;

import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.modules.worldrules.NamedMobPeacefulRule;

@Mixin(EntityType.class)
public abstract class NamedMobPeacefulLoadMixin {
    @WrapMethod(method = "create(Lnet/minecraft/world/level/storage/ValueInput;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/EntitySpawnRequest;)Ljava/util/Optional;")
    private static Optional<Entity> hazam$loadNamedHostile(
            ValueInput input,
            Level level,
            EntitySpawnRequest request,
            Operation<Optional<Entity>> original
    ) {
        // Requests that already skip checks, reasons other than LOAD, and difficulties other than
        // Peaceful return early, before the catalog is consulted.
        if (request.ignoreChecks() || request.reason() != EntitySpawnReason.LOAD
                || level.getDifficulty() != Difficulty.PEACEFUL) {
            return original.call(input, level, request);
        }
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        WorldCatalog catalog = manager == null ? null : manager.snapshot().catalog();
        if (!NamedMobPeacefulRule.enabled(catalog, level.dimension().identifier().toString())
                || input.read("CustomName", ComponentSerialization.CODEC).isEmpty()) {
            return original.call(input, level, request);
        }
        // A missing or unreadable id yields null and falls back to the original call.
        EntityType<?> type = input.read("id", EntityType.CODEC).orElse(null);
        // Only enabled types that peaceful would otherwise reject are loaded with checks skipped.
        if (type == null || type.isAllowedInPeaceful() || !type.isEnabled(level.enabledFeatures())) {
            return original.call(input, level, request);
        }
        // Keeps the LOAD reason and only sets ignoreChecks. For example, a named zombie read in a
        // Peaceful dimension with the rule on is created, while the same zombie without a
        // CustomName goes through the original request.
        return original.call(input, level, new EntitySpawnRequest(request.reason(), true));
    }
}
