package pl.mc.hazam.multiworldmanager.modules.grouping;

import java.nio.file.Path;

import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;

/** Access to the active grouping/config snapshot. */
public interface GroupingRepository
{
	GroupingRepositorySnapshot current() throws ConfigException;
	/**
	 * Same as commit with a null unassigned world id.
	 */
	default GroupingRepositorySnapshot commit(WorldGroupsConfiguration candidate) throws ConfigException
	{
		return commit(candidate, null);
	}
	/**
	 * unassignedWorldId lets a MANAGED_IN_NON issue for that world through as a new issue.
	 */
	GroupingRepositorySnapshot commit(WorldGroupsConfiguration candidate, Integer unassignedWorldId)
			throws ConfigException;
	GroupingRepositorySnapshot reload() throws ConfigException;
	/** Updates bookkeeping for a relocated world folder; the default returns a no-op callback. */
	default Runnable relocatedWorld(int oldId, Path newFolder) throws ConfigException
	{
		return () ->
		{
		};
	}
}
