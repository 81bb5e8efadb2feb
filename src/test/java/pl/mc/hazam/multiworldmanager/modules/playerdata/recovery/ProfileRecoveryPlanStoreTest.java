/*
 * Replays the crash described on the class: a transfer ledger entry at STARTED, native player
 * files still holding their old content and a staged MAIN source snapshot package, built fresh
 * before every test. The intent store pins the evidence for a player and resolves a decision; the
 * plan store turns that decision into a plan of native file changes; the execution store prepares
 * or resumes a run of that plan after a verifier callback. The tests check that each step can be
 * retried with the same result, and that changed files or a damaged plan file are refused.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;
import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageLimits;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.PlayerTransferState;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferLedgerStore;
import pl.mc.hazam.multiworldmanager.modules.playerdata.transition.TransferPosition;

/**
 * A transfer from main to a group crashed after STARTED and after the MAIN source snapshot package
 * was staged, but before the native files were replaced: recovery returns the player to main.
 */
class ProfileRecoveryPlanStoreTest {
    private static final int VERSION = 100;
    private static final ProfileStorageLimits LIMITS = ProfileStorageLimits.defaults();

    @TempDir Path save;
    private final UUID player = UUID.randomUUID();
    /**
     * The ledger state saved at STARTED, which every intent in the tests is prepared from.
     */
    private PlayerTransferState started;
    /**
     * Native data file of the player, which tests overwrite to change the evidence.
     */
    private Path data;

    @BeforeEach
    void crashedTransfer() throws Exception {
        TransferLedgerStore ledger = new TransferLedgerStore(save);
        TransferPosition source = new TransferPosition(1, "minecraft:overworld", 0.5, 70, 0.5, 0f, 0f);
        TransferPosition target = new TransferPosition(2, "hazam:lobby", 8.5, 65, 8.5, 180f, 0f);
        started = ledger.save(ledger.initialize(player).begin(new PlayerTransferState.Pending(UUID.randomUUID(),
                UUID.randomUUID(), "main", UUID.randomUUID().toString(), source, target, PlayerTransferState.Phase.STARTED)), 1);
        // Three entries in the same order as the native files written below: player data,
        // statistics and advancements.
        byte[][] before = {bytes("native data"), bytes("{\"stats\":{}}"), bytes("{}")};
        byte[][] after = {bytes("captured data"), bytes("{\"stats\":{\"a\":1}}"), bytes("{\"b\":2}")};
        // Only the before contents are placed on disk, which is the state of a crash before the
        // native files were replaced.
        data = write("players/data/" + player + ".dat", before[0]);
        write("players/stats/" + player + ".json", before[1]);
        write("players/advancements/" + player + ".json", before[2]);
        // Stages the package with both the before and after bytes of each native file, as the
        // source snapshot of the started transfer.
        new NativeMainPackageStore(save, LIMITS, VERSION)
                .prepare(MainPublication.from(started, MainPublication.Role.SOURCE_SNAPSHOT), before, after, false);
    }

    @Test
    void intentAndPlanArePreparedLoadedAndVerified() throws Exception {
        ProfileRecoveryIntentStore intents = new ProfileRecoveryIntentStore(save, LIMITS, VERSION);
        ProfileRecoveryPlanStore plans = new ProfileRecoveryPlanStore(save, LIMITS, VERSION);
        ProfileRecoveryIntent intent = intents.prepare(started);
        // Login retries prepare; the pinned intent is returned, not replaced.
        assertEquals(intent, intents.prepare(started));
        // No plan exists until prepare is called with a decision.
        assertEquals(ProfileStorageException.Code.MISSING,
                assertThrows(ProfileStorageException.class, () -> plans.load(player)).code());

        ProfileRecoveryDecision decision = intents.resolve(player);
        assertEquals(ProfileRecoveryDecision.Action.RETURN_SOURCE, decision.action());
        // The files still hold the before contents, so main is observed as before publication and
        // the decision is to return the player to the source.
        assertEquals(ProfileRecoveryDecision.NativeState.BEFORE_PUBLICATION, decision.main().observed());
        intents.verifyUnchanged(decision.intent());
        ProfileRecoveryPlan plan = plans.prepare(decision);
        // One change for each of the three native files.
        assertEquals(3, plan.nativeChanges().size());
        assertEquals(plan, plans.load(player));
        // Preparing again with the same decision returns the stored plan unchanged.
        assertEquals(plan, plans.prepare(decision));
        assertTrue(plans.fingerprint(plan).exists());

        var executions = new ProfileRecoveryExecutionStore(save, LIMITS, VERSION);
        var progress = executions.prepareOrResume(plan, state -> {});
        intents.verifyForExecution(plan, progress);
        // Before any BEGIN is durable, a replaced native file is outside what the progress allows.
        Files.write(data, bytes("captured data"));
        assertEquals(ProfileStorageException.Code.CONFLICT, assertThrows(ProfileStorageException.class,
                () -> intents.verifyForExecution(plan, progress)).code());
    }

    @Test
    void aFirstExecutionTheVerifierRefusesCanBeRetried() throws Exception {
        ProfileRecoveryIntentStore intents = new ProfileRecoveryIntentStore(save, LIMITS, VERSION);
        intents.prepare(started);
        ProfileRecoveryPlan plan = new ProfileRecoveryPlanStore(save, LIMITS, VERSION).prepare(intents.resolve(player));
        var executions = new ProfileRecoveryExecutionStore(save, LIMITS, VERSION);
        // The verifier throwing makes the first prepareOrResume fail with its IOException.
        assertThrows(IOException.class, () -> executions.prepareOrResume(plan, state -> {
            throw new IOException("native files not ready yet");
        }));

        // The failed attempt does not block the plan: an accepting verifier later gets an
        // execution for the same plan id.
        assertEquals(plan.planId(), executions.prepareOrResume(plan, state -> {}).planId());
    }

    @Test
    void tamperedPlanIsRefused() throws Exception {
        ProfileRecoveryIntentStore intents = new ProfileRecoveryIntentStore(save, LIMITS, VERSION);
        ProfileRecoveryPlanStore plans = new ProfileRecoveryPlanStore(save, LIMITS, VERSION);
        intents.prepare(started);
        ProfileRecoveryPlan plan = plans.prepare(intents.resolve(player));
        Path file = save.resolve("hworld/player-profiles/recovery/plans/" + player + ".plan");
        byte[] bytes = Files.readAllBytes(file);
        // Flips the lowest bit of the byte 40 from the end of the plan file.
        bytes[bytes.length - 40] ^= 1;
        Files.write(file, bytes);

        assertEquals(ProfileStorageException.Code.CORRUPT,
                assertThrows(ProfileStorageException.class, () -> plans.load(player)).code());
        assertEquals(ProfileStorageException.Code.CORRUPT,
                assertThrows(ProfileStorageException.class, () -> plans.fingerprint(plan)).code());
    }

    @Test
    void evidenceChangedAfterPinningIsAConflict() throws Exception {
        ProfileRecoveryIntentStore intents = new ProfileRecoveryIntentStore(save, LIMITS, VERSION);
        ProfileRecoveryIntent intent = intents.prepare(started);
        // The native data file no longer matches what the intent pinned.
        Files.write(data, bytes("edited by hand"));

        assertEquals(ProfileStorageException.Code.CONFLICT,
                assertThrows(ProfileStorageException.class, () -> intents.verifyUnchanged(intent)).code());
        // Preparing again does not silently re-pin the new content; it reports the same conflict.
        assertEquals(ProfileStorageException.Code.CONFLICT,
                assertThrows(ProfileStorageException.class, () -> intents.prepare(started)).code());
    }

    /**
     * Creates missing parent folders, writes the bytes and returns the path.
     */
    private Path write(String relative, byte[] content) throws Exception {
        Path path = save.resolve(relative);
        Files.createDirectories(path.getParent());
        return Files.write(path, content);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
