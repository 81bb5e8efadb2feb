// Stand-in for DataFixerUpper's com.mojang.datafixers.DataFixer; not the library's code.
package com.mojang.datafixers;

/** The host's data upgrader, handed through to the host's own fix calls; it has no members of its own here. */
public interface DataFixer {
}
