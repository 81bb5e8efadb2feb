// Stand-in for Minecraft's net.minecraft.network.chat.Component (a chat text component); not the game's code.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }

    /** This component's own text, without its siblings. */
    String text();

    Style getStyle();

    List<Component> getSiblings();

    /** The plain text of this component and all its siblings. */
    default String getString() {
        StringBuilder result = new StringBuilder(text());
        for (Component sibling : getSiblings()) {
            result.append(sibling.getString());
        }
        return result.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text()).setStyle(getStyle());
        getSiblings().forEach(sibling -> copy.append(sibling.copy()));
        return copy;
    }
}
