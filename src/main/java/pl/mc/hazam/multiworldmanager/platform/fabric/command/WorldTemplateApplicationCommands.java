/*
 * Shows a paged chat review of the changes a generator template would make to a world. It routes
 * confirm, cancel and page actions, typed as commands or sent as custom click packets, to the
 * template application service. preview asks the service for a plan asynchronously and then
 * renders it on the server thread with show. Each later action carries the preview's UUID token
 * and goes through act, which checks permissions again and fetches the service from the bootstrap
 * each time. Long fields and values are clipped to pixel widths for chat, with the full text in a
 * hover. Errors from any step are unwrapped to their innermost cause and reported as a chat error.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.google.gson.Gson;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.multiworldmanager.api.WorldManagerApi;
import pl.mc.hazam.multiworldmanager.bootstrap.WorldManagerBootstrap;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationPlan;
import pl.mc.hazam.multiworldmanager.modules.generator.application.TemplateApplicationService;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Chat review UI and final backend hook for whole-world generator-template application. */
final class WorldTemplateApplicationCommands {
    private static final Identifier ID =
            Identifier.parse("multiworld_hazam_manager:template_application");
    /**
     * Used by value to render any non-string value as JSON.
     */
    private static final Gson JSON = new Gson();
    // Number of changes shown per page.
    private static final int PAGE_LINES = 6;

    private WorldTemplateApplicationCommands() {}

    static void attach(LiteralArgumentBuilder<CommandSourceStack> root, WorldManagerApi api) {
        // Nothing is registered unless the api is the bootstrap, the only type from which service
        // can obtain the template service.
        if (!(api instanceof WorldManagerBootstrap))
            return;
        // Registers "confirm template token:<uuid>" and "cancel template token:<uuid>"; typed
        // commands always pass page 1.
        for (String action : List.of("confirm", "cancel")) {
            root.then(Commands.literal(action).then(Commands.literal("template").then(
                    NamedCommandArguments.fields(Set.of("token"), key -> List.of()).executes(ctx -> {
                        try {
                            NamedOptions fields = NamedCommandArguments.parse(ctx,
                                    Set.of("token"), Set.of("token"));
                            // UUID.fromString throws IllegalArgumentException on a malformed
                            // token, and the catch below reports it.
                            return act(ctx.getSource(), api, action,
                                    UUID.fromString(fields.required("token")), 1);
                        } catch (RuntimeException failure) {
                            return failed(ctx.getSource(), failure);
                        }
                    }))));
        }
    }

    /**
     * Returns 1 as soon as the request is started; the preview is shown later, when the service's
     * future completes.
     */
    static int preview(CommandSourceStack source, WorldManagerApi api, int world,
            String template) {
        try {
            requirePermission(source);
            TemplateApplicationService service = service(api);
            String actor = CommandPermissions.actor(source);
            ServerPlayer player = source.getPlayer();
            MinecraftServer server = source.getServer();
            source.sendSuccess(() -> ChatMessages.message(source, "template_apply.preparing")
                    .withStyle(ChatFormatting.AQUA), false);
            service.preview(world, template, actor).whenComplete((preview, problem) ->
                    server.execute(() -> {
                        // If the requesting player left or was replaced, any prepared preview is
                        // cancelled, with failures ignored, and nothing is shown; a source with no
                        // player always gets the result.
                        if (player != null && (server.getPlayerList().getPlayer(
                                player.getUUID()) != player)) {
                            if (preview != null) { try { service.cancel(actor, preview.token()); }
                                catch (RuntimeException ignored) {} }
                            return;
                        }
                        if (problem != null) failed(source, problem);
                        else { try { requirePermission(source);
                            show(source, service.view(actor, preview.token()), 1); }
                            catch (RuntimeException invalid) { failed(source, invalid); } }
                    }));
            return 1;
        } catch (RuntimeException failure) {
            return failed(source, failure);
        }
    }

    static boolean handle(ServerPlayer player,
            ServerboundCustomClickActionPacket packet, WorldManagerApi api) {
        if (!ID.equals(packet.id()))
            return false;
        if (!(packet.payload().orElse(null) instanceof CompoundTag data))
            return true;
        String raw = data.getStringOr("token", "");
        // A UUID in standard text form is 36 characters long; a payload of any other length is
        // dropped without a message.
        if (raw.length() != 36)
            return true;
        int page = data.getIntOr("page", 1);
        if (page < 1 || page > 100000)
            return true;
        try {
            // A missing action becomes an empty string, which reaches act's default branch and
            // reports template_apply.stale.
            act(player.createCommandSourceStack(), api, data.getStringOr("action", ""),
                    UUID.fromString(raw), page);
        } catch (RuntimeException failure) {
            failed(player.createCommandSourceStack(), failure);
        }
        return true;
    }

    private static int act(CommandSourceStack source, WorldManagerApi api, String action,
            UUID token, int page) {
        requirePermission(source);
        TemplateApplicationService service = service(api);
        String actor = CommandPermissions.actor(source);
        // Only "page" uses the page number; confirm and cancel act on the whole token whatever
        // page was sent.
        return switch (action) {
            case "page" -> {
                show(source, service.view(actor, token), page);
                yield 1;
            }
            case "confirm" -> WorldManagerCommands.operation(source, service.confirm(actor, token));
            case "cancel" -> {
                service.cancel(actor, token);
                source.sendSuccess(() -> ChatMessages.message(source, "template_apply.cancelled")
                        .withStyle(ChatFormatting.YELLOW), false);
                yield 1;
            }
            default -> throw new IllegalArgumentException(
                    Messages.english("template_apply.stale"));
        };
    }

    /**
     * The confirm button appears only when there are changes, while cancel always appears; both
     * sit beside the page navigation.
     */
    private static void show(CommandSourceStack source,
            TemplateApplicationService.Preview preview, int requested) {
        TemplateApplicationPlan plan = preview.plan();
        CommandPage<TemplateApplicationPlan.Change> page = CommandPage.of(
                plan.changes(), requested, PAGE_LINES);
        source.sendSuccess(() -> ChatMessages.message(source, "template_apply.heading",
                plan.spec().source().id(), plan.worldName(), page.number(), page.totalPages())
                .withStyle(ChatFormatting.GOLD), false);
        source.sendSuccess(() -> ChatMessages.message(source, "template_apply.timing")
                .withStyle(ChatFormatting.YELLOW), false);
        source.sendSuccess(() -> ChatMessages.message(source, "template_apply.seed", plan.seed())
                .withStyle(ChatFormatting.AQUA), false);
        if (plan.changes().isEmpty()) {
            source.sendSuccess(() -> ChatMessages
                    .message(source, "template_apply.no_changes")
                    .withStyle(ChatFormatting.GRAY), false);
        }
        for (TemplateApplicationPlan.Change change : page.entries()) {
            source.sendSuccess(() -> change(source, change), false);
        }
        MutableComponent buttons = Component.empty();
        if (!plan.changes().isEmpty()) {
            buttons.append(button(source, "template_apply.confirm", ChatFormatting.GREEN, "confirm",
                    preview.token()));
        }
        buttons.append(Component.literal("  "))
                .append(button(source, "template_apply.cancel", ChatFormatting.RED, "cancel",
                        preview.token()));
        InteractiveWorldLists.navigation(source, page,
                next -> click("page", preview.token(), next), buttons);
        // A source without a player cannot click, so it gets the equivalent typed commands; they
        // are printed only when there is something to confirm.
        if (source.getPlayer() == null && !plan.changes().isEmpty()) {
            source.sendSuccess(() -> Component
                    .literal("/hworld confirm template token:" + preview.token())
                    .withStyle(ChatFormatting.GRAY), false);
            source.sendSuccess(() -> Component
                    .literal("/hworld cancel template token:" + preview.token())
                    .withStyle(ChatFormatting.GRAY), false);
        }
    }

    static MutableComponent change(CommandSourceStack source,
            TemplateApplicationPlan.Change change) {
        // before and after are full texts for the hover; the visible line clips them to 65 pixels
        // each and the field name to 125.
        String before = value(source, change.before());
        String after = value(source, change.after());
        String timing = ChatMessages.message(source, change.timing()
                == TemplateApplicationPlan.Timing.LIVE
                ? "template_apply.live" : "template_apply.next_load").getString();
        MutableComponent detail = ChatMessages.message(source, "template_apply.change_details",
                change.field(), before, after, timing);
        // The field and values are clipped to fixed pixel widths; the full text stays in the hover.
        return Component.empty()
                .withStyle(style -> style.withHoverEvent(
                        new HoverEvent.ShowText(detail)))
                .append(Component.literal(clip(change.field(), 125)).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" - " + clip(before, 65) + " → ")
                        .withStyle(ChatFormatting.GRAY))
                .append(Component.literal(clip(after, 65)).withStyle(change.after() instanceof
                        Boolean bool ? (bool ? ChatFormatting.GREEN : ChatFormatting.RED)
                        : ChatFormatting.AQUA));
    }

    /**
     * A null becomes the localized "absent" text, a String is used as it is, and anything else
     * becomes JSON; text longer than 32768 characters keeps its first 32768 and gains "…".
     */
    private static String value(CommandSourceStack source, Object value) {
        if (value == null)
            return ChatMessages.message(source, "template_apply.absent").getString();
        String text = value instanceof String string ? string : JSON.toJson(value);
        return text.length() > 32768
                ? text.substring(0, 32768) + "…" : text;
    }

    /**
     * The width of the ellipsis is reserved first, then whole code points are added while they
     * still fit, so surrogate pairs are never split.
     */
    private static String clip(String text, int pixels) {
        if (ChatMenuLayout.width(text) <= pixels)
            return text;
        StringBuilder result = new StringBuilder();
        int used = ChatMenuLayout.width("…");
        for (int code : text.codePoints().toArray()) {
            String glyph = new String(Character.toChars(code));
            int width = ChatMenuLayout.width(glyph);
            // The first glyph that would overflow stops the loop, even if narrower glyphs follow
            // it.
            if (used + width > pixels)
                break;
            result.append(glyph);
            used += width;
        }
        return result + "…";
    }

    /**
     * The token travels as its 36-character string form, which is the length handle checks.
     */
    static ClickEvent click(String action, UUID token, int page) {
        CompoundTag data = new CompoundTag();
        data.putString("action", action);
        data.putString("token", token.toString());
        data.putInt("page", page);
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    private static MutableComponent button(CommandSourceStack source, String key,
            ChatFormatting color, String action, UUID token) {
        // Buttons always send page 1; for confirm and cancel act ignores the page anyway.
        return ChatMessages.message(source, key).withStyle(style -> style
                .withColor(color).withBold(false).withClickEvent(click(action, token, 1))
                .withHoverEvent(new HoverEvent.ShowText(
                        ChatMessages.message(source, "template_apply.whole_set"))));
    }

    /**
     * Both world.edit and world.edit_worldgen are required; the exception reaches the user through
     * failed.
     */
    private static void requirePermission(CommandSourceStack source) {
        if (!CommandPermissions.allowed(source, "world.edit")
                || !CommandPermissions.allowed(source, "world.edit_worldgen")) {
            throw new IllegalArgumentException(Messages.english("template_apply.denied"));
        }
    }

    private static TemplateApplicationService service(WorldManagerApi api) {
        if (api instanceof WorldManagerBootstrap manager)
            return manager.templateApplications();
        throw new IllegalStateException(Messages.english("template_apply.unavailable"));
    }

    /**
     * Follows getCause to the innermost exception, so wrappers such as CompletionException show
     * the underlying message, and falls back to the unavailable text when there is none.
     */
    private static int failed(CommandSourceStack source, Throwable failure) {
        while (failure.getCause() != null)
            failure = failure.getCause();
        return WorldManagerCommands.error(source, failure.getMessage() == null
                ? Messages.english("template_apply.unavailable") : failure.getMessage());
    }
}
