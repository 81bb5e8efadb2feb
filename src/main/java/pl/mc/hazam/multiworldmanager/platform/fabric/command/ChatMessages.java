/*
 * Wraps localized strings in literal chat components and picks the wording by whether the command
 * source has a player. Sources without one get the console or English form, and players get the
 * localized form. The player-only variants skip that check, for callers that have no source.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

public final class ChatMessages {
	private ChatMessages() {
	}

	public static MutableComponent text(CommandSourceStack source, String canonical) {
		return Component.literal(render(source, canonical));
	}

	public static String render(CommandSourceStack source, String canonical) {
		return source.getPlayer() == null ? Messages.console(canonical) : Messages.localize(canonical);
	}

	public static MutableComponent message(CommandSourceStack source, String key, Object... values) {
		// Key-based counterpart of render: English for non-player sources, translated text for
		// players.
		return Component.literal(source.getPlayer() == null ? Messages.english(key, values) : Messages.text(key, values));
	}

	public static MutableComponent playerMessage(String key, Object... values) {
		return Component.literal(Messages.text(key, values));
	}

	public static MutableComponent playerText(String canonical) {
		return Component.literal(Messages.localize(canonical));
	}
}
