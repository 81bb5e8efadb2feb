// Stand-in for authlib's com.mojang.authlib.GameProfile; not the library's code.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: UUID and name. */
public record GameProfile(UUID id, String name) {
}
