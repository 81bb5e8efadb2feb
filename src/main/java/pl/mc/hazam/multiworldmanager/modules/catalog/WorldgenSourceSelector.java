package pl.mc.hazam.multiworldmanager.modules.catalog;

import java.util.List;

import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Selects an existing worldgen source without guessing between multiple candidates. */
public final class WorldgenSourceSelector {

    private WorldgenSourceSelector() {
    }

    /**
     * A saved source must be one of the candidates, otherwise this throws. Without one, a
     * candidate equal to the dimension key wins. For key "c", candidates [a] give "a" and [a, b]
     * give null.
     */
    public static String select(
            String dimensionKey,
            String savedSource,
            List<String> candidates
    ) {
        var sorted = candidates.stream().sorted().toList();
        if (savedSource != null) {
            if (!sorted.contains(savedSource)) {
                throw new IllegalArgumentException(Messages.english("messages.worldgen_source_selector.2270f87ab1", savedSource));
            }
            return savedSource;
        }
        if (sorted.contains(dimensionKey)) return dimensionKey;
        // Without a saved or matching source, only a single candidate is used.
        return sorted.size() == 1 ? sorted.getFirst() : null;
    }
}
