// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource (the cause of damage); not the game's code.
package net.minecraft.world.damagesource;

public class DamageSource {
    private final String msgId;

    /** A cause named by its message id, such as "generic". */
    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
