/*
 * Extends IOException with a required Code, so storage failures pass through ordinary IOException
 * signatures while callers can still branch on the code.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.profile;

import java.io.IOException;
import java.util.Objects;

/** Classified failure of a player-data store; the code tells callers whether to retry, recover or refuse. */
public final class ProfileStorageException extends IOException {
    public enum Code {
        /**
         * The recovery intent store raises BUSY when no operation permit or writer lock is free,
         * without waiting.
         */
        BUSY,
        CONFLICT,
        CORRUPT,
        IO_FAILURE,
        LIMIT_EXCEEDED,
        MISSING,
        RECOVERY_REQUIRED,
        UNSUPPORTED_VERSION
    }

    private final Code code;

    public ProfileStorageException(Code code, String message) {
        super(message);
        // A null code fails here, so code() never returns null.
        this.code = Objects.requireNonNull(code);
    }

    public ProfileStorageException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = Objects.requireNonNull(code);
    }

    public Code code() {
        return code;
    }
}
