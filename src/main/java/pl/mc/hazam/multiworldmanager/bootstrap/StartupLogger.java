/*
 * Turns the outcome of each bootstrap stage into SLF4J log lines. Every method takes one stage's
 * data, joins any collection into comma-separated text and logs it through placeholders. The
 * injected logger is the only state, and the caller chooses which stages are logged and in what
 * order.
 */
package pl.mc.hazam.multiworldmanager.bootstrap;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import pl.mc.hazam.multiworldmanager.api.access.SafeLocation;
import pl.mc.hazam.multiworldmanager.api.discovery.DiscoveredDimension;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationIssue;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationSeverity;
import pl.mc.hazam.multiworldmanager.configuration.ReconciliationResult;

/** Logs the stages of one bootstrap run, one "TOPIC key=value" line per stage. */
final class StartupLogger {
    private final Logger logger;

    StartupLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Authors are joined with a comma and a space, so an empty list logs an empty authors value.
     */
    void banner(ModBuildInfo build) {
        logger.info("STARTUP mod={} version={} authors={}", build.name(), build.version(),
                String.join(", ", build.authors()));
    }

    /**
     * Ids are joined in list order; an empty list logs dimensions=0 and an empty ids value.
     */
    void discovery(Path saveDirectory, List<DiscoveredDimension> discovered) {
        logger.info("DISCOVERY save={} dimensions={} ids={}", saveDirectory, discovered.size(),
                discovered.stream().map(DiscoveredDimension::id).collect(Collectors.joining(",")));
    }

    void safeLocation(SafeLocation location) {
        logger.info("SAFE LOCATION world_id={} x={} y={} z={} yaw={} pitch={} radius={}", location.worldId(),
                location.x(), location.y(), location.z(), location.yaw(), location.pitch(), location.searchRadius());
    }

    void reconciliation(ReconciliationResult result) {
        // Each added world is written as id:dimensionKey(management), and the entries are joined
        // with commas.
        logger.info("RECONCILIATION changed={} added={}", result.changed(), result.addedWorlds().stream()
                .map(world -> world.id() + ":" + world.dimensionKey() + "(" + world.management() + ")")
                .collect(Collectors.joining(",")));
    }

    /** Errors and warnings are logged as warnings, each on its own line after the counts. */
    void validation(ValidationResult result) {
        logger.info("VALIDATION valid={} errors={} warnings={}", result.valid(), result.errorCount(), result.warningCount());
        for (ValidationIssue issue : result.issues()) {
            // Any severity other than INFO goes to warn, so errors get no separate error-level
            // line.
            if (issue.severity() == ValidationSeverity.INFO) logger.info("VALIDATION issue={}", issue);
            else logger.warn("VALIDATION issue={}", issue);
        }
    }

    void summary(int worldCount, String status, String message) {
        // The placeholders put status before worlds, so the arguments follow that order rather
        // than the parameter order.
        logger.info("STARTUP SUMMARY status={} worlds={} message={}", status, worldCount, message);
    }
}
