/*
 * Makes a custom-named mob report its type as allowed in peaceful during the despawn check of Mob
 * and WitherBoss, when NamedMobPeacefulRule is enabled for the mob's dimension. The rule reads the
 * catalog from the current world manager snapshot. In every other case the original type check
 * runs.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.wither.WitherBoss;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalog;
import pl.mc.hazam.multiworldmanager.modules.worldrules.NamedMobPeacefulRule;

/**
 * Keeps named mobs from despawning on peaceful in worlds where the rule is enabled.
 */
@Mixin({Mob.class, WitherBoss.class})
public abstract class NamedMobPeacefulMixin {
    @WrapOperation(method = "checkDespawn",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/EntityType;isAllowedInPeaceful()Z"))
    private boolean hazam$keepNamedMob(EntityType<?> type, Operation<Boolean> original) {
        Mob self = (Mob) (Object) this;
        if (self.hasCustomName()) {
            // With no current manager, the catalog is passed to the rule check as null instead of
            // this lookup failing.
            WorldManagerApi api = WorldManagers.current().orElse(null);
            WorldCatalog catalog = api == null ? null : api.snapshot().catalog();
            if (NamedMobPeacefulRule.enabled(catalog, self.level().dimension().identifier().toString())) {
                return true;
            }
        }
        // Unnamed mobs, and named mobs in worlds where the rule is off, get vanilla's answer for
        // their type.
        return original.call(type);
    }
}
