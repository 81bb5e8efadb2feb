// Stand-in for Brigadier's com.mojang.brigadier.ResultConsumer; not the library's code.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Told of every command run and every failed redirect while a context chain executes. */
@FunctionalInterface
public interface ResultConsumer<S> {
    void onCommandComplete(CommandContext<S> context, boolean success, int result);
}
