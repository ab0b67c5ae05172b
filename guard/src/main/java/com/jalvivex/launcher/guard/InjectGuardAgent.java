/*
 * On Windows only, premain tries to switch on the process extension-point policy, records the
 * modules loaded so far as a baseline, and builds a list of trusted directory roots. It then
 * schedules a daemon thread that reruns three native scans with a fixed delay. Each cycle logs
 * only memory and thread addresses it has not seen before, logs modules that are neither in the
 * baseline nor under a trusted root, and hands the batch to a reporter if agent args configured
 * one. Every step catches its own failure and logs it, so one broken scan leaves the others
 * running.
 */
package com.jalvivex.launcher.guard;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Java agent entry point for the inject-guard layer.
 *
 * <p>Loaded via {@code -javaagent}. Where:
 * <ul>
 *   <li>{@link MitigationPolicy} is an attempted preventive control that
 *       disables extension points for this process where Windows allows it.</li>
 *   <li>{@link NativeScan} is a periodic detective control for loaded
 *       modules, manually-mapped executable memory, and thread-start
 *       anomalies observed at scan time.</li>
 * </ul>
 *
 * Findings are logged locally and, when three-part {@code agentArgs} are
 * provided, sent best-effort via {@link GuardReporter}. Scans run every
 * {@value SCAN_INTERVAL_SECONDS} seconds.
 */
public final class InjectGuardAgent {

    private static final long SCAN_INTERVAL_SECONDS = 15;

    public static void premain(String agentArgs, Instrumentation inst) {
        // The JNA calls used below target Windows APIs, so on any other OS the agent returns
        // without scheduling anything.
        if (!isWindows()) return;

        try {
            // This runs before the baseline is taken, and a failure here only logs, so startup
            // continues.
            MitigationPolicy.disableExtensionPoints();
        } catch (Throwable t) {
            GuardLog.warn("mitigation policy step failed: " + t);
        }

        GuardReporter reporter = parseReporter(agentArgs);
        // Modules already loaded at this point are never reported later, even if they came from
        // outside the trusted roots.
        Set<String> knownModules = new HashSet<>(NativeScan.snapshotModulePaths());
        List<String> allowedRoots = buildAllowedRoots();

        // These sets only grow, so an address is reported at most once for the life of the
        // process, even if its memory is freed and reused.
        Set<Long> knownMemoryFindings = new HashSet<>();
        Set<Long> knownThreadFindings = new HashSet<>();

        // A single scan thread is the only code that touches the plain HashSets after premain
        // returns. Marking it daemon keeps it from holding the JVM open.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "inject-guard-scan");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, the next cycle starts 15 seconds after the previous one ends, so
        // slow scans never overlap. The first scan runs 15 seconds after startup.
        scheduler.scheduleWithFixedDelay(() -> runScanCycle(
                reporter, knownModules, allowedRoots, knownMemoryFindings, knownThreadFindings),
                SCAN_INTERVAL_SECONDS, SCAN_INTERVAL_SECONDS, TimeUnit.SECONDS);

        GuardLog.info("guard agent active (extension-point policy + periodic native scan every "
                + SCAN_INTERVAL_SECONDS + "s, reporting " + (reporter != null ? "enabled" : "disabled") + ", "
                + knownModules.size() + " modules baselined)");
    }

    /**
     * Empty-string fallbacks are skipped when paths are matched against these roots, so an unset
     * property trusts nothing.
     */
    private static List<String> buildAllowedRoots() {
        List<String> roots = new ArrayList<>();
        // The JVM itself and its runtime.
        roots.add(System.getProperty("java.home", ""));
        // The launcher's own working/temp dirs.
        roots.add(System.getProperty("java.io.tmpdir", ""));
        roots.add(System.getProperty("user.dir", ""));
        // Common legitimate system roots.
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot != null) {
            // For example, a SystemRoot of C:\Windows yields C:\Windows\System32.
            roots.add(systemRoot + "\\System32");
            roots.add(systemRoot + "\\SysWOW64");
        }
        return roots;
    }

    private static GuardReporter parseReporter(String agentArgs) {
        if (agentArgs == null || agentArgs.trim().isEmpty()) return null;
        // The limit of 3 keeps any further bars inside the third part, so "a|b|c|d" gives "a", "b"
        // and "c|d". "a|b" gives two parts, which disables reporting.
        String[] parts = agentArgs.split("\\|", 3);
        if (parts.length < 3) {
            GuardLog.warn("malformed agent args — reporting disabled");
            return null;
        }
        return new GuardReporter(parts[0], parts[1], parts[2]);
    }

    private static void runScanCycle(GuardReporter reporter,
                                     Set<String> knownModules,
                                     List<String> allowedRoots,
                                     Set<Long> knownMemoryFindings,
                                     Set<Long> knownThreadFindings) {
        List<GuardReporter.Finding> findings = new ArrayList<>();

        try {
            for (long addr : NativeScan.scanMemoryForMappedImages()) {
                // Set.add returns false for an address already seen, which makes it the once-only
                // reporting check.
                if (knownMemoryFindings.add(addr)) {
                    String detail = String.format("unbacked executable memory with MZ header at 0x%x", addr);
                    GuardLog.warn(detail + " (possible manually-mapped module)");
                    findings.add(new GuardReporter.Finding(
                            "MANUAL_MAPPED_MEMORY", detail));
                }
            }
        } catch (Throwable t) {
            GuardLog.warn("memory scan failed: " + t);
        }

        try {
            for (long addr : NativeScan.scanThreadsForUnbackedStarts()) {
                if (knownThreadFindings.add(addr)) {
                    String detail = String.format("thread start address 0x%x outside any loaded module", addr);
                    GuardLog.warn(detail + " (possible remote-thread injection)");
                    findings.add(new GuardReporter.Finding(
                            "UNBACKED_THREAD_START", detail));
                }
            }
        } catch (Throwable t) {
            GuardLog.warn("thread scan failed: " + t);
        }

        try {
            List<String> newMods = NativeScan.scanForNewModules(knownModules, allowedRoots);
            // Each path is added to the baseline set after it is logged, so the same module is
            // reported only once.
            for (String path : newMods) {
                String detail = "module loaded from outside known roots: " + path;
                GuardLog.warn(detail + " (possible LoadLibrary-based injection)");
                findings.add(new GuardReporter.Finding(
                        "UNEXPECTED_MODULE_LOADED", detail));
                // Add to known set so we don't re-report it every cycle.
                knownModules.add(path);
            }
        } catch (Throwable t) {
            GuardLog.warn("module scan failed: " + t);
        }

        // Nothing is sent when no reporter was configured or when the cycle found nothing new.
        if (reporter != null && !findings.isEmpty()) {
            try {
                reporter.send(findings);
            } catch (Throwable t) {
                GuardLog.warn("reporting failed: " + t);
            }
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private InjectGuardAgent() {}
}
