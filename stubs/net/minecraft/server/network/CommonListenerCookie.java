// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie (login state handed from one listener to the next); not the game's code.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ClientInformation;

public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
        boolean transferred) {
}
