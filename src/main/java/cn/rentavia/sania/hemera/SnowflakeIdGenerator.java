/*
 * Produces distinct, increasing long IDs from one shared instance whose worker and datacenter ids
 * are both fixed at 1. From high to low bits, each ID packs the milliseconds since EPOCH shifted
 * left by 22, the datacenter id at bit 17, the worker id at bit 12, and a 12-bit sequence that
 * counts IDs within one millisecond. nextIdInternal is synchronized, so concurrent callers never
 * get the same timestamp and sequence pair.
 */
package cn.rentavia.sania.hemera;

final class SnowflakeIdGenerator {

    private static final long EPOCH = 1288834974657L;
    private static final long WORKER_ID_BITS = 5L;
    private static final long DATACENTER_ID_BITS = 5L;
    /**
     * Five bits allow ids 0 to 31, and the constructor rejects anything outside that range.
     */
    private static final long MAX_WORKER_ID = (1L << WORKER_ID_BITS) - 1;
    private static final long MAX_DATACENTER_ID = (1L << DATACENTER_ID_BITS) - 1;
    private static final long SEQUENCE_BITS = 12L;
    private static final long WORKER_ID_SHIFT = SEQUENCE_BITS;
    private static final long DATACENTER_ID_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS;
    private static final long TIMESTAMP_SHIFT = SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS;
    private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;

    private static final SnowflakeIdGenerator INSTANCE = new SnowflakeIdGenerator(1L, 1L);

    private final long workerId;
    private final long datacenterId;

    private long sequence = 0L;
    private long lastTimestamp = -1L;

    private SnowflakeIdGenerator(long workerId, long datacenterId) {
        if (workerId > MAX_WORKER_ID || workerId < 0) {
            throw new IllegalArgumentException("workerId out of range");
        }
        if (datacenterId > MAX_DATACENTER_ID || datacenterId < 0) {
            throw new IllegalArgumentException("datacenterId out of range");
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    static long nextId() {
        return INSTANCE.nextIdInternal();
    }

    private synchronized long nextIdInternal() {
        long timestamp = currentTimeMillis();

        // A clock set back could repeat earlier IDs, so the call fails instead of returning one.
        if (timestamp < lastTimestamp) {
            throw new IllegalStateException("clock moved backwards");
        }

        if (timestamp == lastTimestamp) {
            // Up to 4096 IDs share one millisecond. The 4097th call wraps the sequence to 0 and
            // spins until the clock passes lastTimestamp, so the new millisecond starts again at
            // sequence 0.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                timestamp = waitNextMillis(lastTimestamp);
            }
        } else {
            sequence = 0L;
        }

        lastTimestamp = timestamp;

        // Example: 1000 ms after EPOCH with sequence 0 gives (1000 << 22) | (1 << 17) | (1 << 12)
        // = 4194304000 + 131072 + 4096 = 4194439168.
        return ((timestamp - EPOCH) << TIMESTAMP_SHIFT)
                | (datacenterId << DATACENTER_ID_SHIFT)
                | (workerId << WORKER_ID_SHIFT)
                | sequence;
    }

    private static long waitNextMillis(long lastTimestamp) {
        long timestamp = currentTimeMillis();
        // Busy-waits on the clock instead of sleeping.
        while (timestamp <= lastTimestamp) {
            timestamp = currentTimeMillis();
        }
        return timestamp;
    }

    private static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
