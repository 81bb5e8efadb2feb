/*
 * Wraps the step of command execution that runs a parsed command, so that a Deferred suspension
 * escaping it is handed to DeferredDimensionCommands.defer instead of propagating further out of
 * performCommand.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.execution.ExecutionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.DeferredDimensionCommands;

/**
 * Catches the suspension thrown by DimensionArgumentMixin while a command runs, so the command
 * waits for its managed world to load instead of failing.
 */
@Mixin(Commands.class)
public abstract class DeferredDimensionCommandMixin {
    /**
     * Only the executeCommandInContext call inside performCommand is wrapped, and source and
     * action pass through unchanged, so commands that never suspend behave exactly as before.
     */
    @WrapOperation(method = "performCommand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/commands/Commands;executeCommandInContext(Lnet/minecraft/commands/CommandSourceStack;Ljava/util/function/Consumer;)V"))
    private void hazam$deferDimension(
            CommandSourceStack source,
            Consumer<ExecutionContext<CommandSourceStack>> action,
            Operation<Void> original
    ) {
        try {
            // Only the Deferred type is caught; any other exception leaves the wrapper as it would
            // without it.
            original.call(source, action);
        } catch (DeferredDimensionCommands.Deferred suspended) {
            // After defer returns, the wrapper returns normally, so performCommand carries on as
            // if the call had completed.
            DeferredDimensionCommands.defer(suspended);
        }
    }
}
