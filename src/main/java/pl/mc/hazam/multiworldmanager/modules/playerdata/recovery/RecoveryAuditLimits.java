package pl.mc.hazam.multiworldmanager.modules.playerdata.recovery;

/**
 * Resource ceilings for a profile evidence audit; values outside the allowed ranges are rejected.
 */
public record RecoveryAuditLimits(long fingerprintBytes, int bufferBytes, int concurrentAudits) {
    /**
     * The fingerprint may be 1 byte to 256 MiB, the buffer 1 to 64 KiB, with 1 or 2 concurrent
     * audits.
     */
    public RecoveryAuditLimits {
        if (fingerprintBytes < 1L || fingerprintBytes > 268435456L
                || bufferBytes < 1024 || bufferBytes > 65536
                || concurrentAudits < 1 || concurrentAudits > 2) {
            throw new IllegalArgumentException("Invalid recovery audit limits");
        }
    }

    public static RecoveryAuditLimits defaults() {
        // 16 MiB fingerprint, 64 KiB buffer, one audit.
        return new RecoveryAuditLimits(16777216L, 65536, 1);
    }
}
