// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector (a parsed entity selector); not the game's code.
package net.minecraft.commands.arguments.selector;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Resolves a selector kind to matching players or, by UUID, to any entity; unlike Minecraft's, it
 * checks no permission to use selectors and applies no selector arguments such as limits or
 * sorting.
 */
public class EntitySelector {
    public enum Kind {
        SELF, NEAREST_PLAYER, ALL_PLAYERS, NAME, UUID
    }

    private final Kind kind;
    private final String value;

    public EntitySelector(Kind kind, String value) {
        this.kind = kind;
        this.value = value;
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<ServerPlayer> players = source.getServer().getPlayerList().getPlayers();
        return switch (kind) {
            case SELF -> source.getEntity() == null ? List.of() : List.of(source.getEntity());
            case ALL_PLAYERS -> List.copyOf(players);
            case NEAREST_PLAYER -> players.stream().filter(player -> player.level() == source.getLevel())
                    .min(Comparator.comparingDouble(player -> player.position().distanceToSqr(source.getPosition())))
                    .map(List::of).orElse(List.of());
            case NAME -> players.stream().filter(player -> player.getGameProfile().name().equalsIgnoreCase(value))
                    .toList();
            case UUID -> {
                UUID id = java.util.UUID.fromString(value);
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) {
                        yield List.of(entity);
                    }
                }
                yield List.of();
            }
        };
    }
}
