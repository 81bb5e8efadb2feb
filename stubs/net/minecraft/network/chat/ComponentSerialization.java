// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization (how chat components are saved); not the game's code.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

/** Saves a component as its plain text; styles are not kept. */
public final class ComponentSerialization {
    public static final Codec<Component> CODEC = Codec.STRING.xmap(Component::literal, Component::getString);

    private ComponentSerialization() {
    }
}
