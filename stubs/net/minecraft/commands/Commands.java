// Stand-in for Minecraft's net.minecraft.commands.Commands (the server's command tree and how a command runs); not the game's code.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the dispatcher. Of the game's own commands the stand-in has {@code execute in ... run},
 * {@code teleport}/{@code tp}, {@code weather} and {@code difficulty}; mods add theirs through
 * {@link CommandRegistrationCallback} when the tree is built.
 */
public class Commands {
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_OWNERS = 4;
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    private static final SimpleCommandExceptionType NOT_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));
    private static final SimpleCommandExceptionType DIFFICULTY_UNCHANGED =
            new SimpleCommandExceptionType(new LiteralMessage("The difficulty did not change"));

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(CommandSelection selection, CommandBuildContext context) {
        registerExecute();
        registerTeleport();
        registerWeather();
        registerDifficulty();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) {
        return source -> source.hasPermission(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static String trimOptionalPrefix(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    /** Runs a command line as typed, with or without the leading slash; the outcome goes to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = trimOptionalPrefix(command);
        performCommand(dispatcher.parse(input, source), input);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            validateParseResults(parse);
            ContextChain<CommandSourceStack> chain = ContextChain.tryFlatten(parse.getContext().build(command))
                    .orElseThrow(() -> CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                            .createWithContext(parse.getReader()));
            executeCommandInContext(source, execution -> ExecutionContext.queueInitialCommandExecution(
                    execution, command, chain, source, CommandResultCallback.EMPTY));
        } catch (CommandSyntaxException invalid) {
            // The game sends the raw message and then a separate clickable line showing where
            // parsing stopped; here getMessage() puts both on one plain line.
            source.sendFailure(Component.literal(invalid.getMessage()));
        } catch (Exception failure) {
            // The game logs this only with debug logging on and shows the error's message on
            // hover; here every such failure is logged and only fixed text is sent.
            LOGGER.error("Command exception: /{}", command, failure);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    /** Throws the parse error, if the input did not parse as a whole. */
    public static <S> void validateParseResults(ParseResults<S> parse) throws CommandSyntaxException {
        if (!parse.getReader().canRead()) {
            return;
        }
        if (parse.getExceptions().size() == 1) {
            throw parse.getExceptions().values().iterator().next();
        }
        throw (parse.getContext().getRange().isEmpty()
                ? CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand()
                : CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument())
                .createWithContext(parse.getReader());
    }

    /** Lets the action queue command runs, then runs them. */
    public static void executeCommandInContext(CommandSourceStack source,
            Consumer<ExecutionContext<CommandSourceStack>> action) {
        // The game reuses a context already running on the thread, with limits taken from game
        // rules; here each call makes its own context.
        ExecutionContext<CommandSourceStack> context = new ExecutionContext<>();
        action.accept(context);
        context.runCommandQueue();
    }

    /** Sends the player the paths of the command nodes it may use. */
    public void sendCommands(ServerPlayer player) {
        CommandSourceStack source = player.createCommandSourceStack();
        List<String> visible = new ArrayList<>();
        collectVisible(dispatcher.getRoot(), "", source, visible);
        // The game sends a copy of the usable command node tree; here only each usable node's
        // space-joined path is sent.
        player.connection.send(new ClientboundCommandsPacket(visible));
    }

    private static void collectVisible(CommandNode<CommandSourceStack> node, String path, CommandSourceStack source,
            List<String> visible) {
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child.canUse(source)) {
                String childPath = path.isEmpty() ? child.getName() : path + " " + child.getName();
                visible.add(childPath);
                collectVisible(child, childPath, source, visible);
            }
        }
    }

    private void registerExecute() {
        LiteralCommandNode<CommandSourceStack> execute = dispatcher.register(
                literal("execute").requires(hasPermission(LEVEL_GAMEMASTERS)));
        dispatcher.register(literal("execute").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("run").redirect(dispatcher.getRoot()))
                .then(literal("in").then(argument("dimension", DimensionArgument.dimension()).redirect(execute,
                        context -> context.getSource().withLevel(DimensionArgument.getDimension(context, "dimension"))))));
    }

    private void registerTeleport() {
        // The game's teleport also takes a destination entity, rotations and facing; here only a
        // position, with or without targets.
        LiteralCommandNode<CommandSourceStack> teleport = dispatcher.register(literal("teleport")
                .requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("location", Vec3Argument.vec3()).executes(context -> teleport(context.getSource(),
                        List.of(sourceEntity(context.getSource())), Vec3Argument.getVec3(context, "location"))))
                .then(argument("targets", EntityArgument.entities())
                        .then(argument("location", Vec3Argument.vec3()).executes(context -> teleport(context.getSource(),
                                EntityArgument.getEntities(context, "targets"), Vec3Argument.getVec3(context, "location"))))));
        dispatcher.register(literal("tp").requires(hasPermission(LEVEL_GAMEMASTERS)).redirect(teleport));
    }

    private static Entity sourceEntity(CommandSourceStack source) throws CommandSyntaxException {
        if (source.getEntity() == null) {
            throw NOT_ENTITY.create();
        }
        return source.getEntity();
    }

    /** Moves every target into the source's level at the position. */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, Vec3 position) {
        int moved = 0;
        for (Entity target : targets) {
            if (target.teleportTo(source.getLevel(), position.x, position.y, position.z, Set.of(), target.getYRot(),
                    target.getXRot(), true)) {
                moved++;
            }
        }
        int count = moved;
        source.sendSuccess(() -> Component.literal("Teleported " + count + " entities to " + position.x + ", "
                + position.y + ", " + position.z), true);
        return count;
    }

    private void registerWeather() {
        // The game also takes an optional duration and picks a random one when none is given; here
        // each form uses a fixed 6000 ticks.
        dispatcher.register(literal("weather").requires(hasPermission(LEVEL_GAMEMASTERS))
                .then(literal("clear").executes(context -> weather(context, 6000, 0, false, false, "clear")))
                .then(literal("rain").executes(context -> weather(context, 0, 6000, true, false, "rain")))
                .then(literal("thunder").executes(context -> weather(context, 0, 6000, true, true, "rain & thunder"))));
    }

    private static int weather(CommandContext<CommandSourceStack> context, int clearTime, int rainTime,
            boolean raining, boolean thundering, String name) {
        context.getSource().getServer().setWeatherParameters(clearTime, rainTime, raining, thundering);
        context.getSource().sendSuccess(() -> Component.literal("Set the weather to " + name), true);
        return rainTime > 0 ? rainTime : clearTime;
    }

    private void registerDifficulty() {
        // The game's difficulty also runs with no argument and reports the current setting; this
        // tree has only the setting forms.
        LiteralArgumentBuilder<CommandSourceStack> command = literal("difficulty")
                .requires(hasPermission(LEVEL_GAMEMASTERS));
        for (Difficulty difficulty : Difficulty.values()) {
            command.then(literal(difficulty.getSerializedName()).executes(context -> {
                if (context.getSource().getServer().getWorldData().getDifficulty() == difficulty) {
                    throw DIFFICULTY_UNCHANGED.create();
                }
                context.getSource().getServer().setDifficulty(difficulty, true);
                context.getSource().sendSuccess(() -> Component.literal("The difficulty has been set to "
                        + difficulty.getSerializedName()), true);
                return 0;
            }));
        }
        dispatcher.register(command);
    }

    /** Which server kind the tree is built for. */
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
