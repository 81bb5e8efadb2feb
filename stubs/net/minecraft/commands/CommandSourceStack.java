// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (who runs a command, where, with which rights); not the game's code.
package net.minecraft.commands;

import java.util.Set;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Immutable: each {@code with...} returns a changed copy. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final CommandResultCallback callback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity,
                CommandResultCallback.EMPTY);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, Vec2 rotation, ServerLevel level,
            int permissionLevel, String textName, Component displayName, MinecraftServer server, Entity entity,
            CommandResultCallback callback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.callback = callback;
    }

    /** The same source with its output sent elsewhere, e.g. to a console that prints it. */
    public CommandSourceStack withSource(CommandSource output) {
        // The game's with methods return the same stack when the new value equals the old one;
        // each here always builds a copy.
        return new CommandSourceStack(output, worldPosition, rotation, level, permissionLevel, textName, displayName,
                server, entity, callback);
    }

    /** A player entity also names the source; other entities keep the current name. */
    public CommandSourceStack withEntity(Entity value) {
        // The game takes the name and display name from any entity; here a non-player keeps the
        // old name and gets a plain literal display name.
        String name = value instanceof ServerPlayer player ? player.getGameProfile().name() : textName;
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, name,
                Component.literal(name), server, value, callback);
    }

    public CommandSourceStack withPosition(Vec3 value) {
        return new CommandSourceStack(source, value, rotation, level, permissionLevel, textName, displayName, server,
                entity, callback);
    }

    public CommandSourceStack withLevel(ServerLevel value) {
        // The game's withLevel also scales the position by the two dimensions' coordinate scale;
        // here the position stays unchanged.
        return new CommandSourceStack(source, worldPosition, rotation, value, permissionLevel, textName, displayName,
                server, entity, callback);
    }

    public CommandSourceStack withCallback(CommandResultCallback value) {
        return new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName,
                server, entity, value);
    }

    public CommandResultCallback callback() {
        return callback;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The player running the command, or null for the console and other non-player sources. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer() == null) {
            throw NOT_PLAYER.create();
        }
        return getPlayer();
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    public String getTextName() {
        return textName;
    }

    @Override
    public Set<ResourceKey<Level>> levels() {
        return server.levelKeys();
    }

    /** {@code broadcastToAdmins} is accepted but the stand-in tells no other operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        }
    }

    public void sendSystemMessage(Component message) {
        source.sendSystemMessage(message);
    }
}
