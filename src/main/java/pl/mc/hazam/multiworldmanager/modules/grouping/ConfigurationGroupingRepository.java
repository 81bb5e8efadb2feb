/*
 * Keeps the current grouping snapshot and replaces it only after a candidate configuration passes
 * verification, is written or re-read through the configuration service, and is handed to the
 * publisher. The methods current, commit, reload and editFullWorldPolicy first check the active
 * supplier, and the change paths check it again just before publishing. Verification tolerates
 * error issues already present in the current snapshot, so a change may keep existing errors but
 * not add new ones. Each snapshot carries a state derived from its validation issues.
 */
package pl.mc.hazam.multiworldmanager.modules.grouping;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import pl.mc.hazam.multiworldmanager.api.grouping.GroupingState;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationIssue;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationResult;
import pl.mc.hazam.multiworldmanager.api.validation.ValidationSeverity;
import pl.mc.hazam.multiworldmanager.configuration.ConfigException;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationBundle;
import pl.mc.hazam.multiworldmanager.configuration.ConfigurationService;
import pl.mc.hazam.multiworldmanager.configuration.WorldGroupsConfiguration;
import pl.mc.hazam.multiworldmanager.modules.localization.Messages;

/** Holds the current configuration snapshot and commits validated changes to it. */
public final class ConfigurationGroupingRepository implements GroupingRepository
{
	/** Publishes a validated snapshot before it becomes the current one. */
	@FunctionalInterface public interface Publisher
	{
		void publish(GroupingRepositorySnapshot snapshot)
				throws pl.mc.hazam.multiworldmanager.configuration.ConfigException;
	}

	private final ConfigurationService files;
	private final Function<ConfigurationBundle, ValidationResult> validator;
	private final Publisher publisher;
	/**
	 * Polled before reads and changes; when it returns false, those calls throw ConfigException.
	 */
	private final Supplier<Boolean> active;
	/**
	 * Each change method assigns this only after its write or publish step has returned without
	 * throwing.
	 */
	private GroupingRepositorySnapshot current;

	public ConfigurationGroupingRepository(ConfigurationService files, ConfigurationBundle initial,
	                                       ValidationResult validation,
	                                       Function<ConfigurationBundle, ValidationResult> validator, Publisher publisher,
	                                       Supplier<Boolean> active)
	{
		this.files = files;
		this.validator = validator;
		this.publisher = publisher;
		this.active = active;
		// The initial validation is taken as given and is not rerun through the validator.
		current = snapshot(initial, validation);
	}

	@Override public synchronized GroupingRepositorySnapshot current() throws ConfigException
	{
		requireActive();
		return current;
	}

	@Override public synchronized GroupingRepositorySnapshot commit(WorldGroupsConfiguration candidate,
	                                                               Integer unassignedWorldId) throws ConfigException
	{
		requireActive();
		// Keeps the main settings of the current snapshot and swaps in only the groups section.
		ConfigurationBundle proposed = new ConfigurationBundle(current.configuration().main(), candidate);
		// The in-memory proposal is checked before any file is touched, so a rejected candidate is
		// never written.
		verify(proposed, unassignedWorldId);
		GroupingRepositorySnapshot updated = files.writeGroupsTransaction(current.configuration(), candidate, parsed ->
		{
			// The bundle passed back by the transaction is verified again, and that snapshot, not
			// the earlier one, becomes current.
			GroupingRepositorySnapshot verified = verify(parsed, unassignedWorldId);
			// Checked again so an inactive repository never publishes.
			requireActive();
			publisher.publish(verified);
			return verified;
		});
		current = updated;
		return updated;
	}

	@Override
	public synchronized GroupingRepositorySnapshot reload() throws ConfigException
	{
		requireActive();
		ConfigurationBundle parsed = files.readExisting();
		// Reload refuses files whose runtime settings differ from the ones in use.
		if (!parsed.main().sameRuntimeSettings(current.configuration().main()))
			throw new ConfigException(Messages.english(
					"messages.configuration_grouping_repository.f404b24638"));
		// A null world id gives no MANAGED_IN_NON exemption on reload.
		GroupingRepositorySnapshot updated = verify(parsed, null);
		// Checked again so an inactive repository never publishes.
		requireActive();
		publisher.publish(updated);
		current = updated;
		// Messages are reloaded only after the new snapshot is current.
		Messages.load(files.directory(), parsed.main().languageFile());
		return updated;
	}

	public synchronized void editFullWorldPolicy(ConfigurationService.PolicyEdit edit) throws ConfigException
	{
		requireActive();
		current = files.writeFullWorldPolicyTransaction(current.configuration(), edit, parsed ->
		{
			GroupingRepositorySnapshot verified = verify(parsed, null);
			// Checked again so an inactive repository never publishes.
			requireActive();
			publisher.publish(verified);
			return verified;
		});
	}

	private GroupingRepositorySnapshot verify(ConfigurationBundle candidate, Integer unassignedWorldId)
			throws ConfigException
	{
		// Both accessors are called before validation, so an exception from either one stops
		// verification early.
		candidate.worldGroups().worlds();
		candidate.worldGroups().groups();
		ValidationResult validation = validator.apply(candidate);
		// Counts earlier blocking issues as a multiset: with two equal errors before and three
		// now, two are matched and the third is rejected.
		Map<ValidationIssue, Integer> previousErrors = new HashMap<>();
		current.validation().issues().stream()
				.filter(issue -> issue.severity() == ValidationSeverity.ERROR || issue.code().equals("MANAGED_IN_NON"))
				.forEach(issue -> previousErrors.merge(issue, 1, Integer::sum));
		for (ValidationIssue issue : validation.issues())
			if (issue.severity() == ValidationSeverity.ERROR || issue.code().equals("MANAGED_IN_NON"))
			{
				int count = previousErrors.getOrDefault(issue, 0);
				if (count > 0)
					previousErrors.put(issue, count - 1);
				else if (unassignedWorldId == null || !issue.code().equals("MANAGED_IN_NON") ||
						!issue.message().equals(Messages.english(
								"messages.configuration_validator.2d063243b4",
								unassignedWorldId)))
					throw new ConfigException(Messages.english(
							"messages.configuration_grouping_repository.80e15fb389", issue));
			}
		return snapshot(candidate, validation);
	}

	/**
	 * An ERROR with any code other than MANAGED_IN_NON gives INVALID. Otherwise any MANAGED_IN_NON
	 * or GROUP_EMPTY issue, or an invalid result, gives ACTION_REQUIRED, and READY needs a valid
	 * result with neither code.
	 */
	public static GroupingState stateOf(ValidationResult validation)
	{
		if (validation.issues().stream().anyMatch(issue ->
				issue.severity() == ValidationSeverity.ERROR && !issue.code().equals("MANAGED_IN_NON")))
			return GroupingState.INVALID;
		if (validation.valid() && validation.issues().stream().noneMatch(issue -> Set.of(
				"GROUP_EMPTY", "MANAGED_IN_NON").contains(issue.code())))
			return GroupingState.READY;
		return GroupingState.ACTION_REQUIRED;
	}

	private static GroupingRepositorySnapshot snapshot(ConfigurationBundle bundle, ValidationResult validation)
	{
		return new GroupingRepositorySnapshot(bundle, validation, stateOf(validation));
	}

	private void requireActive() throws ConfigException
	{
		if (!active.get()) throw new ConfigException(Messages.english(
				"messages.configuration_grouping_repository.306c0bfa1c"));
	}

	/** Delegates bookkeeping for a relocated world folder to the configuration files. */
	@Override
	public synchronized Runnable relocatedWorld(int oldId, Path newFolder) throws ConfigException
	{
		return files.relocatedWorld(oldId, newFolder);
	}
}
