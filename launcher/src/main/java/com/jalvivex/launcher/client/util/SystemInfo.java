package com.jalvivex.launcher.client.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Querying host system specs (total RAM for now).
 *
 * <p>Uses {@code com.sun.management.OperatingSystemMXBean}. Returns a sensible
 * default (4 GB) when the call is unsupported or fails.</p>
 */
public final class SystemInfo {

    private SystemInfo() {}

    /** Returns total system RAM in megabytes, or 4096 as fallback. */
    public static long totalRamMb() {
        // Throwable, not just Exception, so linkage errors on JVMs without this bean method also
        // yield 4096.
        try {
            OperatingSystemMXBean os =
                (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long bytes = os.getTotalMemorySize();
            // Example: 17179869184 bytes / 1048576 = 16384 MB.
            return bytes <= 0 ? 4096 : bytes / (1024L * 1024L);
        } catch (Throwable t) {
            // Any failure returns the safe default.
            return 4096;
        }
    }

    /**
     * Recommended max value for the RAM slider: (totalRamGb - 2),
     * clamped to the range 2..12 GB.
     */
    public static int recommendedMaxSliderGb(long totalRamMb) {
        // Integer division floors: 8191 MB is 7 GB. Examples: 16384 MB gives 14, clamped to 12;
        // 6144 MB gives 4; 3072 MB gives 1, raised to 2.
        long totalGb = totalRamMb / 1024;
        long maxGb = totalGb - 2;
        if (maxGb < 2) maxGb = 2;
        if (maxGb > 12) maxGb = 12;
        return (int) maxGb;
    }
}
