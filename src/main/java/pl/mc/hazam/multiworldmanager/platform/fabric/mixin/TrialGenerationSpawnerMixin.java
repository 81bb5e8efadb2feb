/*
 * When a trial spawner is loaded while a generation context with configured mobs is active, it
 * replaces the entity the spawner uses with one drawn at random from the configured ids. Without a
 * context, or with an empty mob list, the loaded configuration is left as read.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.trialspawner.TrialSpawner;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.GenerationSpawnerContext;

@Mixin(TrialSpawner.class)
abstract class TrialGenerationSpawnerMixin {
    @Shadow private TrialSpawner.FullConfig config;

    @Inject(method = "load", at = @At("TAIL"))
    private void hazam$trialMob(ValueInput input, CallbackInfo callback) {
        GenerationSpawnerContext context = GenerationSpawnerContext.current();
        if (context == null || context.settings.mobs().isEmpty()) {
            return;
        }
        List<String> ids = context.settings.mobs();
        // The index comes from the context's random in the range 0 to size minus 1; for example,
        // three ids give nextInt(3). The chosen id is parsed as a namespaced identifier and looked
        // up in the entity type registry.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(
                ids.get(context.random.nextInt(ids.size()))
        ));
        // This runs at the tail of load, so the override replaces whatever configuration was read
        // from input, and the state data is then reset.
        config = config.overrideEntity(type);
        ((TrialSpawner) (Object) this).getStateData().reset();
    }
}
