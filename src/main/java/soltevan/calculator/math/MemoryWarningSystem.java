package soltevan.calculator.math;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

/**
 *
 * Watches the heap's long-lived pool: its use after the last garbage collection tells
 * whether memory is low (function caches are freed) or exhausted (computations stop).
 */
public class MemoryWarningSystem {
    /**
     * Fractions of the pool's max, measured after the last collection.
     */
    private static final double LOW_MEMORY = 0.8;
    private static final double OUT_OF_MEMORY = 0.95;

    /**
     * Until start() finds a pool, both checks return false.
     */
    private static MemoryPoolMXBean tenuredPool;

    public void start() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Only a heap pool that reports usage after collection and has a defined max can give
            // a ratio.
            if (pool.getType() == MemoryType.HEAP && pool.isCollectionUsageThresholdSupported()
                    && pool.getUsage().getMax() > 0) {
                tenuredPool = pool; // the last such pool is the old generation
            }
        }
    }

    public static boolean isLowMemory() {
        return usedAfterCollection() > LOW_MEMORY;
    }

    public static boolean isOutOfMemory() {
        return usedAfterCollection() > OUT_OF_MEMORY;
    }

    private static double usedAfterCollection() {
        if (tenuredPool == null) {
            return 0;
        }
        MemoryUsage usage = tenuredPool.getCollectionUsage();
        long max = tenuredPool.getUsage().getMax();
        // For example, 900 MB used of a 1000 MB max gives 0.9: low memory, but not yet out of it.
        return usage == null || max <= 0 ? 0 : (double) usage.getUsed() / max;
    }
}
