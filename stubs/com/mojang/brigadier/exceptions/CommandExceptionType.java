// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandExceptionType; not the library's code.
package com.mojang.brigadier.exceptions;

/** Marks the kinds of command errors. */
public interface CommandExceptionType {
}
