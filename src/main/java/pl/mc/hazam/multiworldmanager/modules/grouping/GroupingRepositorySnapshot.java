/*
 * Pairs a configuration bundle with its validation result and the grouping state derived from that
 * result.
 */
package pl.mc.hazam.multiworldmanager.modules.grouping;

import pl.mc.hazam.multiworldmanager.api.grouping.GroupingState;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;

public record GroupingRepositorySnapshot(ConfigurationBundle configuration, ValidationResult validation,
                                         GroupingState state)
{
}
