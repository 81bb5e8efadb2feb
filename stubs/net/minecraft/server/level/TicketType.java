// Stand-in for Minecraft's net.minecraft.server.level.TicketType (a kind of chunk ticket); not the game's code.
package net.minecraft.server.level;

/** {@code timeout} 0 keeps tickets until removed; {@code flags} are the FLAG_ bits. */
public record TicketType(long timeout, int flags) {
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    /** Holds the chunks around a joining player's spawn while the login prepares it. */
    public static final TicketType PLAYER_SPAWN = new TicketType(0L, FLAG_LOADING);

    public boolean shouldKeepDimensionActive() {
        return (flags & FLAG_KEEP_DIMENSION_ACTIVE) != 0;
    }
}
