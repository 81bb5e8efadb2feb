/*
 * Read-only snapshot of a generator template's id, name, dimension type and generator, plus an
 * optional world border and default spawn; the four-argument constructor leaves both of these
 * null.
 */
package pl.mc.hazam.multiworldmanager.api.generator;

import pl.mc.hazam.multiworldmanager.api.access.WorldSpawnLocation;
import pl.mc.hazam.multiworldmanager.api.creation.WorldBorderSettings;

/** Read-only view of a generator template. */
public record GeneratorTemplateView(
	String id,
	String name,
	String dimensionType,
	String generator,
	WorldBorderSettings worldBorder,
	WorldSpawnLocation defaultSpawnLocation
) {

	public GeneratorTemplateView(
		final String id,
		final String name,
		final String dimensionType,
		final String generator
	) {
		this(id, name, dimensionType, generator, null, null);
	}
}
