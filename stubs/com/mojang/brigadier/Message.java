// Stand-in for Brigadier's com.mojang.brigadier.Message; not the library's code.
package com.mojang.brigadier;

/** Text of an error or a suggestion tooltip. */
public interface Message {
    String getString();
}
