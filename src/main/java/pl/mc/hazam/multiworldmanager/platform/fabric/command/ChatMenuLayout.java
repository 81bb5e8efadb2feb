/*
 * Measures chat text in pixels from a per-character advance table and picks the separator placed
 * between a menu row and its button on a line WIDTH wide. The table is read once, when the class
 * initializes, from a bundled JSON resource. A missing or unreadable resource throws
 * IllegalStateException at that point, so the first use of the class fails.
 */
package pl.mc.hazam.multiworldmanager.platform.fabric.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class ChatMenuLayout {
	static final int WIDTH = 320;
	static final int VISIBLE_LINES = 10;
	private static final Map<Integer, Integer> ADVANCES = advances();
	private ChatMenuLayout() {}
	/**
	 * Sums the advance of every code point and counts 10 for any character absent from the table,
	 * so three unlisted characters measure 30.
	 */
	static int width(String text) { return text.codePoints().map(code -> ADVANCES.getOrDefault(code, 10)).sum(); }
	static String filler(String row, String button) {
		int space = WIDTH - width(row) - width(button);
		// A single space is used only when the leftover width fits a space but not " - ". A wider
		// gap, or a row that already overflows (negative space), gets " - ".
		return space >= width(" ") && space < width(" - ") ? " " : " - ";
	}
	private static Map<Integer, Integer> advances() {
		try(InputStream stream = ChatMenuLayout.class.getResourceAsStream("/chat/default-font-26.2.json")) {
			if(stream == null) throw new IllegalStateException("Missing default chat font metrics");
			try(var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				var result = new HashMap<Integer, Integer>();
				// Each key is an advance width; its value lists every character drawn with that width.
				JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
					int advance = Integer.parseInt(entry.getKey());
					JsonElement value = entry.getValue();
					// A character listed under two widths keeps whichever entry is read last.
					value.getAsString().codePoints().forEach(code -> result.put(code, advance));
				});
				return Map.copyOf(result);
			}
		} catch(IOException exception) { throw new IllegalStateException("Cannot read default chat font metrics", exception); }
	}
}
