package com.jalvivex.launcher.guard;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Windows Process Mitigation policy calls — the "prevention" half of the
 * inject-guard layer. Unlike {@link NativeScan}, these are process-wide.
 * Call once at agent startup.
 */
final class MitigationPolicy {

    // PROCESS_MITIGATION_POLICY enumeration values.
    private static final int PROCESS_EXTENSION_POINT_DISABLE_POLICY = 6;

    private MitigationPolicy() {}

    private interface Kernel32Ext extends StdCallLibrary {
        /**
         * Loaded on first use of INSTANCE; a missing library or entry point surfaces as a
         * Throwable caught in disableExtensionPoints.
         */
        Kernel32Ext INSTANCE = Native.load("kernel32", Kernel32Ext.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean SetProcessMitigationPolicy(int policy, Memory buffer, int length);
    }

    /**
     * Disables legacy/loader extension points for this process. Failure is
     * non-fatal, so we log and continue rather than abort startup.
     */
    static boolean disableExtensionPoints() {
        try {
            // DWORD-size flags argument with the low bit set.
            Memory buf = new Memory(4);
            buf.setInt(0, 0x01); // EnableExtensionPointDisable flag
            // The length argument must equal the 4-byte buffer. This method returns false both on
            // a FALSE result and when the call is unavailable, and never throws.
            boolean ok = Kernel32Ext.INSTANCE.SetProcessMitigationPolicy(
                    PROCESS_EXTENSION_POINT_DISABLE_POLICY, buf, 4);
            if (!ok) {
                GuardLog.warn("SetProcessMitigationPolicy(ExtensionPointDisable) returned FALSE");
            }
            return ok;
        } catch (Throwable t) {
            GuardLog.warn("SetProcessMitigationPolicy unavailable: " + t);
            return false;
        }
    }
}
