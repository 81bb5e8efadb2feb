// Stand-in for Brigadier's com.mojang.brigadier.LiteralMessage; not the library's code.
package com.mojang.brigadier;

/** A message holding plain text. */
public class LiteralMessage implements Message {
    private final String string;

    public LiteralMessage(String string) {
        this.string = string;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public String toString() {
        return string;
    }
}
