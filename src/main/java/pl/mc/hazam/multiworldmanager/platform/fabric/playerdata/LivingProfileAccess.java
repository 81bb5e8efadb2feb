package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityEquipment;

/**
 * Living-entity component access for profile snapshot and restore.
 *
 * <p>Equipment and effects are replaced together; absorption can be set directly as a raw value.</p>
 */
public interface LivingProfileAccess {
    /**
     * Equipment and the effect list arrive in one call so both are swapped at the same step.
     */
    void hworld$replaceEquipmentAndEffects(EntityEquipment equipment, List<MobEffectInstance> effects);

    /**
     * Takes the amount as given, apart from the equipment and effects call above.
     */
    void hworld$setRawAbsorption(float amount);
}
