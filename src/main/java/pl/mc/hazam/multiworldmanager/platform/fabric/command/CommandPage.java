/*
 * Holds one page of a list for paged command output, with its number and the page count. requested
 * reads the optional page option, and of cuts a list down to that page. Both throw
 * IllegalArgumentException with a user-facing message on bad input.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import java.util.List;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

record CommandPage<T>(List<T> entries, int number, int totalPages) {
	static final int SIZE = 5;

	CommandPage {
		// Copies the subList view so the page no longer depends on the source list.
		entries = List.copyOf(entries);
	}

	static int requested(NamedOptions fields) {
		var raw = fields.optional("page");
		int page;
		try {
			// No page option means the first page.
			if (raw == null) return 1;
			page = Integer.parseInt(raw);
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException(Messages.english("commands.command_page.f963049fc8"));
		}
		if (page <= 0) throw new IllegalArgumentException(Messages.english("commands.command_page.f963049fc8"));
		return page;
	}

	static <T> CommandPage<T> of(List<T> all, int requested) { return of(all, requested, SIZE); }
	static <T> CommandPage<T> of(List<T> all, int requested, int size) {
		if (size < 1) throw new IllegalArgumentException("Page size must be positive");
		// Ceiling division with a floor of one: 12 entries at size 5 give 3 pages. An empty list
		// still has page 1, which holds no entries.
		int pages = Math.max(1, (all.size() + size - 1) / size);
		if (requested < 1 || requested > pages)
			throw new IllegalArgumentException(Messages.english("commands.command_page.561e1f8983", requested, pages));
		// Page 3 of 12 entries starts at index 10 and ends at min(15, 12) = 12.
		int from = (requested - 1) * size;
		return new CommandPage<>(all.subList(from, Math.min(from + size, all.size())), requested, pages);
	}
}
