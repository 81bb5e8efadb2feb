/*
 * Saves one player's transfer record as a sequence of states and reloads it after each step. The
 * sequence starts from the initialized record, then a started transfer, then prepared with a
 * profile map, then applying, then finished. Each save names a revision number. The finished state
 * is expected to carry the target group and profiles, and the ledger recovers the committed target
 * position from it. A late write from an older revision and a second initialize for the same
 * player must both fail and leave the stored state untouched.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.multiworldmanager.modules.playerdata.profile.ProfileStorageException;

class TransferLedgerStoreTest {
    @TempDir Path save;

    @Test
    void ledgerAdvancesThroughATransferAndRefusesStaleWrites() throws Exception {
        TransferLedgerStore ledger = new TransferLedgerStore(save);
        UUID player = UUID.randomUUID();
        String group = UUID.randomUUID().toString();
        TransferPosition source = new TransferPosition(1, "minecraft:overworld", 10.5, 64, -3.25, 90f, 0f);
        TransferPosition target = new TransferPosition(2, "hazam:lobby", 0.5, 80, 0.5, 0f, 12.5f);

        PlayerTransferState initial = ledger.initialize(player);
        // The second argument to save is a revision number. The successive saves pass 1, 2, 3 and
        // 4 in order. Passing 4 again once the finished state is stored is refused as a conflict.
        PlayerTransferState started = ledger.save(initial.begin(new PlayerTransferState.Pending(UUID.randomUUID(),
                UUID.randomUUID(), "main", group, source, target, PlayerTransferState.Phase.STARTED)), 1);
        assertEquals(started, ledger.load(player));
        // The prepared step records the profile map, one group mapped to 1L, and the finished
        // state is expected to keep exactly that map.
        PlayerTransferState prepared = ledger.save(started.prepared(Map.of(group, 1L)), 2);
        PlayerTransferState applying = ledger.save(prepared.applying(), 3);
        PlayerTransferState finished = ledger.save(applying.finish(true), 4);

        assertEquals(finished, ledger.load(player));
        assertEquals(group, finished.activeGroup());
        assertEquals(Map.of(group, 1L), finished.profiles());
        // The backup holds the APPLYING revision, which proves the committed target position.
        assertEquals(Optional.of(target), ledger.committedPosition(finished));

        // A writer that still holds revision 3 must not overwrite revision 5.
        var stale = assertThrows(ProfileStorageException.class, () -> ledger.save(applying.finish(false), 4));
        // A stale revision is reported through the CONFLICT code rather than by silently
        // overwriting.
        assertEquals(ProfileStorageException.Code.CONFLICT, stale.code());
        // The ledger already exists for this player, so initialize refuses with RECOVERY_REQUIRED
        // instead of starting a fresh record.
        assertEquals(ProfileStorageException.Code.RECOVERY_REQUIRED,
                assertThrows(ProfileStorageException.class, () -> ledger.initialize(player)).code());
        // Neither refused call changed what is on disk; load still returns the finished state.
        assertEquals(finished, ledger.load(player));
    }
}
