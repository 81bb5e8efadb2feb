/*
 * Holds six bounds for transfer queuing, sessions and I/O, and rejects any combination outside
 * fixed ranges when constructed.
 */
package pl.mc.hazam.multiworldmanager.modules.playerdata.transition;

/** Bounded queue, session and I/O limits for player transfers. */
public record TransferQueueLimits(int perPlayer, int outstanding, int sessions,
                                  int parallel, int ioThreads, int ioBacklog) {
    public TransferQueueLimits(int perPlayer, int outstanding, int sessions,
                               int parallel, int ioThreads, int ioBacklog) {
        // The backlog must be at least twice parallel plus ioThreads. For example, parallel 2 and
        // ioThreads 2 need at least 8, and it can never exceed 256.
        if (perPlayer < 1 || perPlayer > 64 || outstanding < 1 || outstanding > 8192
            || sessions < 1 || sessions > 1024 || parallel < 1 || parallel > 16
            || ioThreads < 1 || ioThreads > 8 || ioBacklog < 2 * (parallel + ioThreads)
            || ioBacklog > 256) {
            throw new IllegalArgumentException("Invalid transfer queue limits");
        }
        this.perPlayer = perPlayer; this.outstanding = outstanding; this.sessions = sessions;
        this.parallel = parallel; this.ioThreads = ioThreads; this.ioBacklog = ioBacklog;
    }
    /**
     * Passes validation: a backlog of 16 exceeds the required 2 × (2 + 2) = 8.
     */
    public static TransferQueueLimits defaults() {
        return new TransferQueueLimits(8, 512, 256, 2, 2, 16);
    }
}
