// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument (an entity selector in a command); not the game's code.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.world.entity.Entity;

/** Accepts {@code @s}, {@code @p}, {@code @a}, a player name or a UUID. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType NO_ENTITIES_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType INVALID_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid selector"));

    public static EntityArgument entities() {
        return new EntityArgument();
    }

    public static Collection<? extends Entity> getEntities(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Collection<? extends Entity> found = context.getArgument(name, EntitySelector.class)
                .findEntities(context.getSource());
        if (found.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        return found;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            return switch (kind) {
                case 's' -> new EntitySelector(EntitySelector.Kind.SELF, null);
                case 'p' -> new EntitySelector(EntitySelector.Kind.NEAREST_PLAYER, null);
                case 'a' -> new EntitySelector(EntitySelector.Kind.ALL_PLAYERS, null);
                // The game also accepts @e and @r, which fail here, and reads a bracketed option
                // list after the kind, which this stub never does.
                default -> {
                    reader.setCursor(start);
                    throw INVALID_SELECTOR.createWithContext(reader);
                }
            };
        }
        String text = reader.readUnquotedString();
        try {
            return new EntitySelector(EntitySelector.Kind.UUID, UUID.fromString(text).toString());
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty()) {
                throw INVALID_SELECTOR.createWithContext(reader);
            }
            return new EntitySelector(EntitySelector.Kind.NAME, text);
        }
    }
}
