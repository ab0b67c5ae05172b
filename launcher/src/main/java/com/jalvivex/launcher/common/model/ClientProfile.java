/*
 * Holds one client profile as bound by Jackson: game and modloader versions, display fields,
 * launch details, the server address, the files to sync and the rules deciding how each file is
 * synced. syncModeFor resolves a path against the profile's own rules, then against a fixed copy
 * of the defaults, then falls back to REQUIRED. computeIndexHash reduces the files list to one
 * order-independent SHA-256 string, while getFileCount and getTotalSize summarize the same list.
 */
package com.jalvivex.launcher.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvivex.launcher.common.util.HashUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unknown JSON keys are skipped on read and null fields are left out on write; the int fields
 * javaVersion and serverPort are always written because they cannot be null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientProfile {

    private String id;
    private String name;
    private String version;
    private String modloader;
    private String modloaderVersion;
    private int javaVersion;
    private String description;
    private String iconUrl;
    private String bannerUrl;
    private List<String> banners;

    private String mainClass;
    private String versionId;
    private String serverIp;
    private String siteServer;
    /**
     * This value is kept when the JSON has no serverPort; getServerPort also substitutes 25565 for
     * a zero or negative value set later through setServerPort.
     */
    private int serverPort = 25565;

    /**
     * Starts empty, so on a profile with no files getFileCount and getTotalSize return 0 and
     * computeIndexHash hashes empty input; a null passed to setFiles would make all three throw
     * NullPointerException.
     */
    private List<ModEntry> files = new ArrayList<>();

    /** Per-file sync mode rules. If null / no match, the protected defaults apply, then REQUIRED. */
    private List<SyncRule> syncRules = defaultSyncRules();

    /**
     * Built once for the class and kept apart from the per-instance syncRules, so a profile whose
     * JSON replaces or empties its rules still sends saves, logs, options files and the other
     * default paths to their default modes.
     */
    private static final List<SyncRule> PROTECTED_DEFAULTS = defaultSyncRules();

    /**
     * Returns the sync mode for a file path. Checks sync rules first,
     * then hardcoded protected directory defaults.
     */
    public SyncMode syncModeFor(String filePath) {
        // The first matching rule wins, so a narrower rule must come before a broader one. For
        // example, "config/options.txt" is matched by the "options.txt" rule through its
        // "/options.txt" suffix and yields ONCE.
        if (syncRules != null) {
            for (SyncRule rule : syncRules) {
                if (rule.matches(filePath)) {
                    return rule.getMode();
                }
            }
        }
        // Fallback: check the protected defaults even if not in the profile
        // (handles profiles without syncRules)
        for (SyncRule rule : PROTECTED_DEFAULTS) {
            if (rule.matches(filePath)) {
                return rule.getMode();
            }
        }
        // A path matched by neither list, such as "mods/example.jar", gets REQUIRED.
        return SyncMode.REQUIRED;
    }

    /** Default sync rules — used for saves, logs, options files, etc. */
    public static List<SyncRule> defaultSyncRules() {
        // Each call returns a new mutable list, so an instance's syncRules and PROTECTED_DEFAULTS
        // never share the same list object.
        List<SyncRule> rules = new ArrayList<>();
        rules.add(new SyncRule("saves/", SyncMode.IGNORE));
        rules.add(new SyncRule("screenshots/", SyncMode.IGNORE));
        rules.add(new SyncRule("logs/", SyncMode.IGNORE));
        rules.add(new SyncRule("crash-reports/", SyncMode.IGNORE));
        rules.add(new SyncRule("resourcepacks/", SyncMode.IGNORE));
        rules.add(new SyncRule("shaderpacks/", SyncMode.IGNORE));
        rules.add(new SyncRule("backups/", SyncMode.IGNORE));
        // Options files: download once, then user's settings take over
        rules.add(new SyncRule("options.txt", SyncMode.ONCE));
        rules.add(new SyncRule("optionsof.txt", SyncMode.ONCE));
        rules.add(new SyncRule("optionsshaders.txt", SyncMode.ONCE));
        return rules;
    }

    public int getFileCount() {
        return files.size();
    }

    public long getTotalSize() {
        // Sums getSize over every entry, giving 0 for an empty list.
        return files.stream().mapToLong(ModEntry::getSize).sum();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getModloader() { return modloader; }
    public void setModloader(String modloader) { this.modloader = modloader; }

    public String getModloaderVersion() { return modloaderVersion; }
    public void setModloaderVersion(String v) { this.modloaderVersion = v; }

    public int getJavaVersion() { return javaVersion; }
    public void setJavaVersion(int javaVersion) { this.javaVersion = javaVersion; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }

    public List<String> getBanners() { return banners; }
    public void setBanners(List<String> banners) { this.banners = banners; }

    public String getBannerUrl() { return bannerUrl; }
    public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }

    /**
     * Computes a stable hash of the file index (paths + hash + size), independent
     * of file order and path separator style.
     */
    public String computeIndexHash() {
        // Each entry becomes "path|hash|size": backslashes become slashes, the hash is
        // lower-cased, and a null path or hash becomes empty. For example, path "mods\a.jar", hash
        // "ABC" and size 10 give "mods/a.jar|abc|10".
        List<String> lines = new ArrayList<>(files.size());
        for (ModEntry e : files) {
            String path = e.getPath() == null ? "" : e.getPath().replace('\\', '/');
            String hash = e.getHash() == null ? "" : e.getHash().toLowerCase();
            lines.add(path + "|" + hash + "|" + e.getSize());
        }
        // Sorting removes any dependence on the order of files; the lines are then joined with
        // newlines and hashed as UTF-8 bytes.
        Collections.sort(lines);
        return HashUtil.sha256(
            String.join("\n", lines).getBytes(StandardCharsets.UTF_8)
        );
    }

    public String getMainClass() { return mainClass; }
    public void setMainClass(String mainClass) { this.mainClass = mainClass; }

    public String getVersionId() { return versionId; }
    public void setVersionId(String versionId) { this.versionId = versionId; }

    public String getSiteServer() { return siteServer; }
    public void setSiteServer(String siteServer) { this.siteServer = siteServer; }

    public String getServerIp() { return serverIp; }
    public void setServerIp(String serverIp) { this.serverIp = serverIp; }

    public int getServerPort() { return serverPort > 0 ? serverPort : 25565; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }

    public List<ModEntry> getFiles() { return files; }
    public void setFiles(List<ModEntry> files) { this.files = files; }

    public List<SyncRule> getSyncRules() { return syncRules; }
    public void setSyncRules(List<SyncRule> syncRules) { this.syncRules = syncRules; }
}
