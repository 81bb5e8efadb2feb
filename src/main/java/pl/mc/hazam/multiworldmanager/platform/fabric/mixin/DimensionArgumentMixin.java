/*
 * Extends the dimension command argument to managed worlds that are not loaded yet. Suggestions
 * become the union of the source's loaded levels and eligible managed catalog worlds. Looking up a
 * managed world that has no loaded level throws DeferredDimensionCommands.Deferred, which carries
 * the command context and key. Without a world manager or a catalog, vanilla behaviour is kept.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.mixin;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashSet;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.api.WorldManagers;
import pl.mc.hazam.multiworldmanager.api.catalog.WorldCatalogEntry;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.DeferredDimensionCommands;
import pl.mc.hazam.multiworldmanager.platform.fabric.runtime.PlayerTransferHooks;

@Mixin(DimensionArgument.class)
public abstract class DimensionArgumentMixin {
    @Inject(method = "listSuggestions", at = @At("HEAD"), cancellable = true)
    private <S> void hazam$worldSuggestions(
            CommandContext<S> context,
            SuggestionsBuilder builder,
            CallbackInfoReturnable<CompletableFuture<Suggestions>> ci
    ) {
        // Sources other than a CommandSourceStack fall through to the vanilla suggestions.
        if (!(context.getSource() instanceof CommandSourceStack source)) {
            return;
        }
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        if (manager == null || manager.snapshot().catalog() == null) {
            return;
        }
        // One set keeps loaded and managed dimensions from being suggested twice.
        HashSet<Identifier> keys = new HashSet<>();
        source.levels().forEach(key -> keys.add(key.identifier()));
        // A catalog entry is offered only if it is managed, not quarantined, and its load policy
        // mode is not "never". For example, a managed world with mode "never" is left out unless
        // it is already loaded and so came in through levels().
        manager.snapshot().catalog().entries().stream()
                .filter(world -> "managed".equals(world.management()) && !world.quarantined()
                        && !"never".equals(world.loadPolicy().mode()))
                .forEach(world -> keys.add(Identifier.parse(world.dimensionKey())));
        // Sorting gives a stable suggestion order regardless of the set's iteration order.
        ci.setReturnValue(SharedSuggestionProvider.suggestResource(
                keys.stream().sorted(), builder));
    }

    @Inject(method = "getDimension", at = @At("HEAD"))
    private static void hazam$missingDimension(
            CommandContext<CommandSourceStack> context,
            String name,
            CallbackInfoReturnable<ServerLevel> ci
    ) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                context.getArgument(name, Identifier.class));
        WorldManagerApi manager = WorldManagers.current().orElse(null);
        WorldCatalogEntry world = manager == null ? null : PlayerTransferHooks.find(manager, key.identifier().toString());
        // Only management and whether the level is loaded are checked here, so a managed entry
        // without a loaded level is deferred regardless of quarantine or load policy. Unmanaged or
        // unknown names fall through to the vanilla lookup.
        if (world != null && "managed".equals(world.management())
                && context.getSource().getServer().getLevel(key) == null) {
            throw new DeferredDimensionCommands.Deferred(context, key);
        }
    }
}
