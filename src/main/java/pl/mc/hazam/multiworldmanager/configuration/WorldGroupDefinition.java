package pl.mc.hazam.multiworldmanager.configuration;

import java.util.List;

/**
 * One world group. The primary may be null. Worlds keep their order and any duplicates, so the
 * validator can report them.
 */
public record WorldGroupDefinition(String id, String displayName, Integer primary, List<Integer> worlds) {
    public WorldGroupDefinition {
        worlds = List.copyOf(worlds);
    }
}
