package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

import java.util.List;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;

/**
 * Access to one player's vanilla attribute container.
 *
 * <p>Exposes a prepared replacement container built from packed attribute values.</p>
 */
public interface AttributesProfileAccess {
    /**
     * Returns a new map built from the packed values; the player's current container is not an
     * argument.
     */
    AttributeMap hworld$prepareReplacement(List<AttributeInstance.Packed> values);

    /**
     * Tells whether one packed value matches the default its attribute supplier would give.
     */
    boolean hworld$isSupplierDefault(AttributeInstance.Packed value);
}
