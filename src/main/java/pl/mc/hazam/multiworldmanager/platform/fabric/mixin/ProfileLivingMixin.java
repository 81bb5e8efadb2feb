/*
 * Exposes LivingEntity internals through LivingProfileAccess, so profile code can replace a
 * player's equipment and active effects wholesale and set absorption directly.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.LivingProfileAccess;

@Mixin(LivingEntity.class)
abstract class ProfileLivingMixin implements LivingProfileAccess {

    @Shadow @Final protected EntityEquipment equipment;

    @Shadow @Final private Map<Holder<MobEffect>, MobEffectInstance> activeEffects;

    @Shadow private boolean effectsDirty;

    @Shadow protected abstract void internalSetAbsorptionAmount(float value);

    @Override
    public void hworld$replaceEquipmentAndEffects(
            EntityEquipment replacement,
            List<MobEffectInstance> effects
    ) {
        this.equipment.setAll(replacement);
        // Clearing first drops any effect missing from the new list. Entries for the same effect
        // share a map key, so the last one in the list wins.
        this.activeEffects.clear();
        for (MobEffectInstance effect : effects) {
            this.activeEffects.put(effect.getEffect(), effect);
        }
        // Flags the effect state as changed, so the entity's next update refreshes whatever
        // depends on the new effects.
        this.effectsDirty = true;
    }

    /**
     * Uses internalSetAbsorptionAmount rather than setAbsorptionAmount. ProfileFreezeLivingMixin
     * cancels setAbsorptionAmount at HEAD while the fence is up, so that route would not write.
     */
    @Override
    public void hworld$setRawAbsorption(float value) {
        this.internalSetAbsorptionAmount(value);
    }
}
