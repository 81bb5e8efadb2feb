/*
 * Summarises a world to be created as display strings plus a list of issues, holding an immutable
 * copy of the issues and counting as valid exactly when that list is empty.
 */
package pl.mc.hazam.multiworldmanager.api.creation;

import java.util.List;

public record WorldCreationPreview(String displayName, String group, String dimensionType, String generator,
        String preset, String seed, String loadPolicy, List<String> issues) {
    public WorldCreationPreview {
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        return issues.isEmpty();
    }
}
