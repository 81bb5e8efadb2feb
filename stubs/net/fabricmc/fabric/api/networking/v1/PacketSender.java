// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender; not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

/** Sends packets over one connection; the project sends none, so nothing is declared. */
public interface PacketSender {
}
