package pl.mc.hazam.multiworldmanager.bootstrap;

import java.util.List;
import java.util.Objects;

/** Name, version and authors of the running mod, as its metadata declares them. */
public record ModBuildInfo(String name, String version, List<String> authors) {
    public ModBuildInfo {
        Objects.requireNonNull(name);
        Objects.requireNonNull(version);
        authors = List.copyOf(authors);
    }
}
