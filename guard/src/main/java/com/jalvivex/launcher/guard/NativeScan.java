package com.jalvivex.launcher.guard;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detection (scan) layer for common user-mode injection *artifacts* on a
 * running Windows process. This is a best-effort, defense-in-depth signal —
 * not a guarantee. A sufficiently novel or kernel-assisted injector may evade
 * it. All scans here are defensive: they read this process's own memory, its
 * own modules, and its own threads via Toolhelp/Kernel32 and ntdll APIs.
 * No other process is read, written, or injected into.
 *
 * <p>Windows-only. Methods may throw if a native call is unavailable; the
 * caller handles each scan separately, so one failed scan never breaks the rest.
 */
final class NativeScan {

    // VirtualQueryEx state, type and protection flags.
    private static final int MEM_COMMIT = 0x1000;
    private static final int MEM_PRIVATE = 0x20000;
    private static final int PAGE_EXECUTE = 0x10;
    private static final int PAGE_EXECUTE_READ = 0x20;
    private static final int PAGE_EXECUTE_READWRITE = 0x40;
    private static final int PAGE_EXECUTE_WRITECOPY = 0x80;
    private static final int PAGE_GUARD = 0x100;
    /**
     * Any one of the four execute bits marks a region executable; modifier bits such as no-cache
     * do not affect the match. Guard regions are skipped by the scan.
     */
    private static final int EXECUTABLE_MASK =
            PAGE_EXECUTE | PAGE_EXECUTE_READ | PAGE_EXECUTE_READWRITE | PAGE_EXECUTE_WRITECOPY;

    // NtQueryInformationThread info class for the thread's Win32 start address,
    // and the access right needed to query it.
    private static final int THREAD_QUERY_SET_WIN32_START_ADDRESS = 9;
    private static final int THREAD_QUERY_INFORMATION = 0x0040;

    /**
     * Upper bound of the user-mode address range walked by the memory scan.
     */
    private static final long USER_SPACE_LIMIT = 0x0000_7FFF_FFFF_0000L;

    private NativeScan() {}

    private interface Ntdll extends StdCallLibrary {
        Ntdll INSTANCE = Native.load("ntdll", Ntdll.class, W32APIOptions.DEFAULT_OPTIONS);

        int NtQueryInformationThread(WinNT.HANDLE threadHandle, int infoClass,
                                     Pointer threadInfo, int infoLength,
                                     IntByReference returnLength);
    }

    /**
     * Returns every memory region that is committed, private (not backed by a
     * file on disk), executable (execute / read-execute / read-write-execute /
     * write-copy-execute), AND contains the PE "MZ" header. A private,
     * executable region holding an MZ-headed image is a strong signal of a
     * manually-mapped module: legitimate JIT code (HotSpot) is executable but
     * conventionally lacks an MZ header, whereas an injector that copies a DLL
     * into self-allocated memory produces exactly this shape.
     *
     * Anonymous (no PE header) private executable memory is intentionally NOT
     * flagged here — that is normal for the JIT and would be a false positive.
     */
    static List<Long> scanMemoryForMappedImages() {
        List<Long> hits = new ArrayList<>();
        WinNT.HANDLE self = Kernel32.INSTANCE.GetCurrentProcess();
        WinNT.MEMORY_BASIC_INFORMATION mbi = new WinNT.MEMORY_BASIC_INFORMATION();
        BaseTSD.SIZE_T mbiSize = new BaseTSD.SIZE_T(mbi.size());
        // Holds a region's first two bytes; each successful read overwrites both.
        Memory head = new Memory(2);

        // Regions are visited in address order by adding each region's size to its base. The two
        // breaks stop the walk when the query fails or reports a non-positive size, which would
        // otherwise repeat the same address forever.
        long addr = 0x10000L; // start above the null guard region
        while (addr < USER_SPACE_LIMIT) {
            BaseTSD.SIZE_T written = Kernel32.INSTANCE.VirtualQueryEx(
                    self, new Pointer(addr), mbi, mbiSize);
            if (written.longValue() == 0) break; // walked past the end of the address space
            long regionSize = mbi.regionSize.longValue();
            if (regionSize <= 0) break;

            int state = mbi.state.intValue();
            int type = mbi.type.intValue();
            int protect = mbi.protect.intValue();

            // A guard page must not be touched: the first access fires its one-shot exception.
            if (state == MEM_COMMIT && type == MEM_PRIVATE && (protect & EXECUTABLE_MASK) != 0
                    && (protect & PAGE_GUARD) == 0) {
                // Defensive read of our own memory to check the MZ signature. ReadProcessMemory
                // fails on an execute-only region or one freed since the query, where a direct
                // read would crash the process.
                try {
                    // Only the first two bytes at the region's base are checked, so an MZ header
                    // at an offset inside a region is not reported.
                    if (Kernel32.INSTANCE.ReadProcessMemory(self, new Pointer(addr), head, 2, null)
                            && head.getByte(0) == 'M' && head.getByte(1) == 'Z') {
                        hits.add(addr);
                    }
                } catch (Throwable ignored) {
                    // Region vanished or is unreadable despite the flags — skip.
                }
            }
            addr += regionSize;
        }
        return hits;
    }

    /**
     * Finds threads whose Win32 start address is outside every loaded module —
     * a common artifact of {@code CreateRemoteThread} / reflective injection.
     * Uses a Toolhelp32 thread snapshot for enumeration and opens each of this
     * process's threads with query access only to read its start address.
     */
    static List<Long> scanThreadsForUnbackedStarts() {
        // Module ranges are taken once, before the thread walk; a module loaded in between leaves
        // its threads looking unbacked for this cycle.
        List<long[]> modules = listModuleRanges(); // {start, end} of every loaded module
        List<Long> flagged = new ArrayList<>();
        // A process always has modules, so an empty list means the snapshot failed; this cycle
        // then flags nothing instead of every thread.
        if (modules.isEmpty()) return flagged;
        int pid = Kernel32.INSTANCE.GetCurrentProcessId();

        // A thread snapshot covers every process in the system regardless of the process id
        // argument, so entries are filtered by owner below.
        WinNT.HANDLE snap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(
                Tlhelp32.TH32CS_SNAPTHREAD, new WinDef.DWORD(0));
        if (snap == null || isInvalid(snap)) return flagged;
        try {
            Tlhelp32.THREADENTRY32 te = new Tlhelp32.THREADENTRY32();
            te.dwSize = te.size();
            boolean ok = Kernel32.INSTANCE.Thread32First(snap, te);
            while (ok) {
                if (te.th32OwnerProcessID == pid) {
                    // Threads that have exited or deny query access yield null and are skipped.
                    WinNT.HANDLE th = Kernel32.INSTANCE.OpenThread(THREAD_QUERY_INFORMATION, false, te.th32ThreadID);
                    if (th != null) {
                        try {
                            Memory out = new Memory(Native.POINTER_SIZE);
                            int status = Ntdll.INSTANCE.NtQueryInformationThread(
                                    th, THREAD_QUERY_SET_WIN32_START_ADDRESS,
                                    out, Native.POINTER_SIZE, null);
                            if (status == 0) {
                                // On 32-bit the value is widened unsigned: 0x80001000 stays
                                // 0x80001000 rather than becoming negative.
                                long startAddr = Native.POINTER_SIZE == 8
                                        ? out.getLong(0) : out.getInt(0) & 0xFFFFFFFFL;
                                // A zero start address is never flagged.
                                if (startAddr != 0L && !withinAnyModule(startAddr, modules)) {
                                    flagged.add(startAddr);
                                }
                            }
                        } finally {
                            Kernel32.INSTANCE.CloseHandle(th);
                        }
                    }
                }
                // A fresh entry with dwSize set is used for each call, as the Toolhelp API
                // requires the size field.
                te = new Tlhelp32.THREADENTRY32();
                te.dwSize = te.size();
                ok = Kernel32.INSTANCE.Thread32Next(snap, te);
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(snap);
        }
        return flagged;
    }

    /**
     * Ranges are half-open: base 0x1000 with size 0x2000 covers 0x1000 up to but not including
     * 0x3000.
     */
    private static boolean withinAnyModule(long addr, List<long[]> ranges) {
        for (long[] r : ranges) {
            if (addr >= r[0] && addr < r[1]) return true;
        }
        return false;
    }

    private static List<long[]> listModuleRanges() {
        List<long[]> ranges = new ArrayList<>();
        for (ModuleInfo m : enumerateModules()) ranges.add(new long[] { m.base, m.base + m.size });
        return ranges;
    }

    /**
     * Returns full file paths of every module currently loaded in this
     * process. Used as the initial baseline for {@link #scanForNewModules}.
     */
    static Set<String> snapshotModulePaths() {
        Set<String> paths = new HashSet<>();
        for (ModuleInfo m : enumerateModules()) {
            if (m.path != null) paths.add(m.path);
        }
        return paths;
    }

    /**
     * Diffs a current module snapshot against a baseline (typically the one
     * taken at agent startup) and returns any module path that (a) was not in
     * the baseline and (b) didn't come from a root we already trust. Any such
     * module is a likely {@code LoadLibrary}-based injection artifact.
     *
     * A module under a trusted root but not in the baseline is treated as a
     * benign late load, not suspicious.
     */
    static List<String> scanForNewModules(Set<String> baseline, List<String> allowedRoots) {
        List<String> suspicious = new ArrayList<>();
        for (ModuleInfo m : enumerateModules()) {
            if (m.path == null) continue;
            // The baseline lookup is exact and case-sensitive, unlike the root check below.
            if (baseline.contains(m.path)) continue;
            if (!isUnderAnyRoot(m.path, allowedRoots)) suspicious.add(m.path);
        }
        return suspicious;
    }

    /**
     * Comparison ignores case and slash direction. The appended separator keeps root C:\app from
     * matching C:\application\x.dll; null or empty roots never match.
     */
    private static boolean isUnderAnyRoot(String path, List<String> roots) {
        String normalized = path.replace('/', '\\').toLowerCase();
        for (String root : roots) {
            if (root == null || root.isEmpty()) continue;
            String normRoot = root.replace('/', '\\').toLowerCase();
            if (!normRoot.endsWith("\\")) normRoot += "\\";
            if (normalized.startsWith(normRoot)) return true;
        }
        return false;
    }

    private static List<ModuleInfo> enumerateModules() {
        List<ModuleInfo> result = new ArrayList<>();
        int pid = Kernel32.INSTANCE.GetCurrentProcessId();
        // SNAPMODULE32 adds 32-bit modules when this process runs under WOW64.
        WinDef.DWORD flags = new WinDef.DWORD(
                Tlhelp32.TH32CS_SNAPMODULE.intValue() | Tlhelp32.TH32CS_SNAPMODULE32.intValue());
        WinNT.HANDLE snap = Kernel32.INSTANCE.CreateToolhelp32Snapshot(
                flags, new WinDef.DWORD(pid));
        // A failed snapshot yields an empty list, so callers see no modules rather than an error.
        if (snap == null || isInvalid(snap)) return result;
        try {
            Tlhelp32.MODULEENTRY32W me = new Tlhelp32.MODULEENTRY32W();
            me.dwSize = new WinDef.DWORD(me.size());
            boolean ok = Kernel32.INSTANCE.Module32FirstW(snap, me);
            while (ok) {
                long base = Pointer.nativeValue(me.modBaseAddr);
                long size = me.modBaseSize.longValue();
                result.add(new ModuleInfo(me.szExePath(), base, size));
                me = new Tlhelp32.MODULEENTRY32W();
                me.dwSize = new WinDef.DWORD(me.size());
                ok = Kernel32.INSTANCE.Module32NextW(snap, me);
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(snap);
        }
        return result;
    }

    /**
     * Toolhelp reports failure as INVALID_HANDLE_VALUE rather than null, so callers check both.
     */
    private static boolean isInvalid(WinNT.HANDLE h) {
        // INVALID_HANDLE_VALUE is (HANDLE)-1.
        return Pointer.nativeValue(h.getPointer()) == -1L;
    }

    private static final class ModuleInfo {
        final String path;
        final long base;
        final long size;
        ModuleInfo(String path, long base, long size) {
            this.path = path; this.base = base; this.size = size;
        }
    }
}
