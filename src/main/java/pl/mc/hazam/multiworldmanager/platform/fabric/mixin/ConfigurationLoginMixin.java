/*
 * Makes the configuration listener build a ManagedPrepareSpawnTask wherever returnToWorld would
 * create the vanilla PrepareSpawnTask. The task receives the connection and a way to create the
 * login cookie.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.ManagedPrepareSpawnTask;

@Mixin(ServerConfigurationPacketListenerImpl.class)
abstract class ConfigurationLoginMixin extends ServerCommonPacketListenerImpl {
    @Shadow
    private ClientInformation clientInformation;

    /**
     * Exists only to satisfy the superclass constructor at compile time; a mixin's constructor is
     * never called.
     */
    protected ConfigurationLoginMixin(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    @Redirect(
            method = "returnToWorld",
            at = @At(
                    value = "NEW",
                    target = "net/minecraft/server/network/config/PrepareSpawnTask"
            )
    )
    private PrepareSpawnTask hazam$waitForSavedWorld(MinecraftServer server, NameAndId player) {
        // The lambda reads clientInformation when the task invokes it, not when the task is built,
        // so it picks up whatever value is current at that moment.
        return new ManagedPrepareSpawnTask(server, player, connection, () -> createCookie(clientInformation));
    }
}
