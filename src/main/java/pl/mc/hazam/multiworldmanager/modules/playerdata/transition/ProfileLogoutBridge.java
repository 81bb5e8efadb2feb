/*
 * A single hook that completes the disconnect of one transfer session.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

public interface ProfileLogoutBridge {
    void completeDisconnect(ProfileTransferBridge.Session session);
}
