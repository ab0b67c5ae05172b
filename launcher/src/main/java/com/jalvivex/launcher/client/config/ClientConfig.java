package com.jalvivex.launcher.client.config;

import com.jalvivex.launcher.client.util.LauncherPaths;
import com.jalvivex.launcher.common.net.HostResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Загружает и хранит настройки клиента.
 * Приоритет: client.properties (user override) > launcher.properties (defaults from JAR)
 */
public class ClientConfig {

    private static final Path CONFIG_FILE = LauncherPaths.resolve("client.properties");

    private String serverUrl;
    /** Отсортированный список адресов сервера (первый — в serverUrl). */
    private List<String> serverHosts;
    private String gameDir;
    private int maxMemoryMb;
    private int minMemoryMb;
    private String launcherName;
    private String launcherVersion;
    private boolean closeOnLaunch;
    private boolean fullscreenByDefault;

    private ClientConfig() {}

    /**
     * Загружает конфиг: берёт дефолты из launcher.properties в JAR,
     * затем переопределяет их значениями из client.properties, если он есть.
     */
    public static ClientConfig load() {
        ClientConfig config = new ClientConfig();

        // Читаем дефолты из /launcher.properties
        Properties defaults = loadDefaults();
        config.serverUrl         = defaults.getProperty("server.url", "http://localhost:8080");
        config.gameDir           = defaults.getProperty("game.dir", LauncherPaths.resolve("game").toString());
        config.maxMemoryMb       = parseIntOr(defaults.getProperty("memory.max"), 4096);
        config.minMemoryMb       = parseIntOr(defaults.getProperty("memory.min"), 512);
        config.launcherName      = defaults.getProperty("launcher.name", "Launcher");
        config.launcherVersion   = defaults.getProperty("launcher.version", "1.0.0");
        config.closeOnLaunch     = Boolean.parseBoolean(defaults.getProperty("close.on.launch", "true"));
        config.fullscreenByDefault = Boolean.parseBoolean(defaults.getProperty("fullscreen.default", "false"));

        // Переопределяем user-настройками если есть
        if (Files.exists(CONFIG_FILE)) {
            Properties user = new Properties();
            try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                user.load(in);
            } catch (IOException ignored) {}

            config.serverUrl         = user.getProperty("server.url",         config.serverUrl);
            config.gameDir           = user.getProperty("game.dir",           config.gameDir);
            config.maxMemoryMb       = parseIntOr(user.getProperty("memory.max"), config.maxMemoryMb);
            config.minMemoryMb       = parseIntOr(user.getProperty("memory.min"), config.minMemoryMb);
            config.launcherName      = user.getProperty("launcher.name",      config.launcherName);
            config.closeOnLaunch     = Boolean.parseBoolean(user.getProperty("close.on.launch",    String.valueOf(config.closeOnLaunch)));
            config.fullscreenByDefault = Boolean.parseBoolean(user.getProperty("fullscreen.default", String.valueOf(config.fullscreenByDefault)));
        }

        // Multi-host failover: override ИЛИ конфиг → список адресов → probe → активный
        config.serverHosts = effectiveHosts(config.serverUrl);
        config.serverUrl = config.serverHosts.get(0);

        // Приводим диапазон памяти к корректному виду
        int[] mem = sanitizeMemory(config.minMemoryMb, config.maxMemoryMb);
        config.minMemoryMb = mem[0];
        config.maxMemoryMb = mem[1];

        return config;
    }

    /** Сохраняет изменяемые пользователем настройки в client.properties */
    public void save() throws IOException {
        Files.createDirectories(CONFIG_FILE.getParent());
        Properties props = new Properties();
        // serverUrl НЕ сохраняем
        props.setProperty("game.dir",             gameDir);
        props.setProperty("memory.max",           String.valueOf(maxMemoryMb));
        props.setProperty("memory.min",           String.valueOf(minMemoryMb));
        props.setProperty("close.on.launch",      String.valueOf(closeOnLaunch));
        props.setProperty("fullscreen.default",   String.valueOf(fullscreenByDefault));

        try (OutputStream out = Files.newOutputStream(CONFIG_FILE)) {
            props.store(out, "Minecraft Launcher Client Config");
        }
    }

    /**
     * Загружает дефолтные настройки из JAR-ресурса launcher.properties.
     * Если файл не найден — возвращает пустые defaults.
     */
    private static Properties loadDefaults() {
        Properties props = new Properties();
        try (InputStream in = ClientConfig.class.getResourceAsStream("/launcher.properties")) {
            if (in != null) props.load(in);
        } catch (IOException ignored) {}
        return props;
    }

    /**
     * Эффективный отсортированный список адресов сервера для запуска.
     * Если задано системное свойство {@code launcher.server} (prelauncher-override),
     * его список используется as-is и БЕЗ probe. Иначе список строится из
     * {@code configuredRaw} (строка может быть multi-host), и живой адрес
     * ставится первым, остальные — за ним по порядку.
     */
    static List<String> effectiveHosts(String configuredRaw) {
        String override = System.getProperty("launcher.server");
        boolean fromPrelauncher = override != null && !override.isBlank();
        String raw = fromPrelauncher ? override : configuredRaw;

        List<String> hosts = HostResolver.parseHosts(raw);
        if (hosts.isEmpty()) {
            // Страховка для пустой строки адресов.
            return List.of("http://localhost:8080");
        }
        if (fromPrelauncher) {
            // as-is: override используется без probe.
            return hosts;
        }
        // Дефолт: probe (короткий timeout) ставит живой первым.
        // При ошибке — fallback на первый.
        String resolved;
        try {
            resolved = HostResolver.resolve(
                    hosts, HostResolver.DEFAULT_PROBE_PATH, Duration.ofSeconds(3));
        } catch (IOException e) {
            resolved = hosts.get(0);
        }
        // Живой первым, остальные — за ним (failover-ретрай без повторного probe).
        List<String> ordered = new ArrayList<>();
        ordered.add(resolved);
        for (String h : hosts) {
            if (!h.equals(resolved)) ordered.add(h);
        }
        return ordered;
    }

    /** Все кандидат-адреса сервера. */
    public List<String> getServerHosts() { return serverHosts; }

    static int parseIntOr(String value, int fallback) {
        if (value == null) return fallback;
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException e) { return fallback; }
    }

    /**
     * Нормализует диапазон памяти так, чтобы min ≤ max и оба в «разумных» границах.
     * Используется в {@link #load()}.
     * <p>
     * Контракт: возвращает пару {@code [min, max]} где:
     * <ul>
     *   <li>{@code max >= max(min, 512)}</li>
     *   <li>{@code min >= 256}</li>
     *   <li>{@code min <= max}</li>
     * </ul>
     */
    static int[] sanitizeMemory(int minMb, int maxMb) {
        if (maxMb < 512) {
            maxMb = 512;
        }
        if (minMb < 256) {
            minMb = 256;
        }
        if (minMb > maxMb) {
            minMb = maxMb;
        }
        return new int[]{minMb, maxMb};
    }

    /** Сколько МБ выделять под Xms при заданном Xmx (≈ Xmx/2 в целых GiB, ≥1 GiB, но не больше Xmx). */
    public static int xmsMbForXmxMb(int xmxMb) {
        int xmxGb = Math.round(xmxMb / 1024f);
        int xmsGb = Math.max(1, xmxGb / 2);
        return Math.min(xmsGb * 1024, xmxMb);
    }

    // --- Getters & Setters ---
    public String getServerUrl() { return serverUrl; }
    public void setServerUrl(String serverUrl) { this.serverUrl = serverUrl; }
    public String getGameDir() { return gameDir; }
    public void setGameDir(String gameDir) { this.gameDir = gameDir; }
    public int getMaxMemoryMb() { return maxMemoryMb; }
    public void setMaxMemoryMb(int maxMemoryMb) { this.maxMemoryMb = maxMemoryMb; }
    public int getMinMemoryMb() { return minMemoryMb; }
    public void setMinMemoryMb(int minMemoryMb) { this.minMemoryMb = minMemoryMb; }
    public String getLauncherName() { return launcherName; }
    public void setLauncherName(String launcherName) { this.launcherName = launcherName; }
    public String getLauncherVersion() { return launcherVersion; }
    public void setLauncherVersion(String launcherVersion) { this.launcherVersion = launcherVersion; }
    public boolean isCloseOnLaunch() { return closeOnLaunch; }
    public void setCloseOnLaunch(boolean closeOnLaunch) { this.closeOnLaunch = closeOnLaunch; }
    public boolean isFullscreenByDefault() { return fullscreenByDefault; }
    public void setFullscreenByDefault(boolean fullscreenByDefault) { this.fullscreenByDefault = fullscreenByDefault; }
}
