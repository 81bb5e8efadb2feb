/*
 * Gives profile code write access to the player's protected enchantment seed through
 * PlayerProfileAccess. The value is not checked, so any int is stored as given.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import pl.mc.hazam.multiworldmanager.platform.fabric.playerdata.PlayerProfileAccess;

@Mixin(Player.class)
abstract class ProfilePlayerMixin implements PlayerProfileAccess {

    @Shadow protected int enchantmentSeed;

    @Override
    public void hworld$setEnchantmentSeed(int value) {
        this.enchantmentSeed = value;
    }
}
