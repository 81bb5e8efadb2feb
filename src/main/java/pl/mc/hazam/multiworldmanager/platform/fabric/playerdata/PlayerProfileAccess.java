/*
 * Declares a hook for setting a player's enchantment seed.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.playerdata;

public interface PlayerProfileAccess {
	void hworld$setEnchantmentSeed(int enchantmentSeed);
}
