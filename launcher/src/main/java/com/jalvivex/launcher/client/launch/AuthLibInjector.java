package com.jalvivex.launcher.client.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Управляет файлом authlib-injector.jar:
 * <ul>
 *   <li>Извлекает встроенный ресурс /authlib-injector.jar при первом запуске</li>
 *   <li>Если ресурс не встроен — скачивает с зеркала лаунчера или GitHub</li>
 *   <li>Формирует строку -javaagent:…</li>
 * </ul>
 */
public class AuthLibInjector {

    private static final Logger log = LoggerFactory.getLogger(AuthLibInjector.class);

    private static final String BUNDLED_RESOURCE = "/authlib-injector.jar";

    /** Путь к jar на зеркале лаунчера (относительно base URL). */
    private static final String SERVER_PATH = "/files/tools/authlib-injector.jar";

    /** Fallback: последняя версия с GitHub. */
    private static final String GITHUB_URL =
            "https://github.com/yushijinhun/authlib-injector/releases/latest/download/authlib-injector.jar";

    private final Path   jarPath;
    private final String authServerUrl;
    private final String launcherBaseUrl;

    /**
     * @param gameDir         папка с игрой
     * @param authServerUrl   URL auth-сервера (передаётся в агент)
     * @param launcherBaseUrl URL сервера лаунчера (для скачивания с зеркала)
     */
    public AuthLibInjector(Path gameDir, String authServerUrl, String launcherBaseUrl) {
        this.jarPath        = gameDir.resolve("authlib-injector.jar");
        this.authServerUrl  = authServerUrl;
        this.launcherBaseUrl = launcherBaseUrl;
    }

    /**
     * Гарантирует наличие jar, затем возвращает аргумент -javaagent.
     *
     * @return строка вида "-javaagent:/path/to/authlib-injector.jar=https://..."
     */
    public String agentArgument() throws IOException, InterruptedException {
        ensurePresent();
        return "-javaagent:" + jarPath.toAbsolutePath() + "=" + authServerUrl;
    }

    /**
     * Проверяет наличие authlib-injector.jar и при необходимости извлекает/скачивает.
     *
     * <p><b>Порядок источников:</b>
     * <ol>
     *   <li>Уже на диске (валидный JAR) → ничего не делаем</li>
     *   <li>Встроен как ресурс → извлекаем (офлайн, быстро)</li>
     *   <li>Зеркало лаунчера: {@code {launcherBaseUrl}/files/tools/authlib-injector.jar}</li>
     *   <li>GitHub releases (fallback)</li>
     * </ol>
     */
    public void ensurePresent() throws IOException, InterruptedException {
        // Если файл уже на диске, но повреждён (не валидный JAR) — удаляем и скачиваем заново
        if (Files.exists(jarPath) && !isValidJar(jarPath)) {
            log.warn("authlib-injector.jar is corrupt — deleting and re-downloading.");
            Files.delete(jarPath);
        }

        if (Files.exists(jarPath)) return;

        Files.createDirectories(jarPath.getParent());

        // 1. Попытка извлечь из встроенного ресурса
        if (extractBundled()) {
            log.info("authlib-injector.jar extracted from bundled resource to {}", jarPath);
            return;
        }

        // 2/3. Скачиваем: сначала зеркало лаунчера, затем GitHub как fallback.
        log.info("authlib-injector.jar not bundled in this build — downloading...");
        IOException lastError = null;
        for (String url : downloadUrls()) {
            try {
                log.info("Downloading authlib-injector from {}", url);
                downloadTo(url, jarPath);
                log.info("authlib-injector.jar downloaded to {}", jarPath);
                return;
            } catch (IOException e) {
                log.warn("Download from {} failed: {}", url, e.getMessage());
                lastError = e;
            }
        }
        throw new IOException(
                "Не удалось скачать authlib-injector ни с одного источника. " +
                "Скачайте его вручную с https://github.com/yushijinhun/authlib-injector/releases " +
                "и положите в: " + jarPath, lastError);
    }

    /** Ссылки загрузки по приоритету: зеркало лаунчера, затем GitHub. */
    List<String> downloadUrls() {
        List<String> urls = new ArrayList<>();
        if (launcherBaseUrl != null && !launcherBaseUrl.isBlank()) {
            urls.add(launcherBaseUrl.replaceAll("/+$", "") + SERVER_PATH);
        }
        urls.add(GITHUB_URL);
        return urls;
    }

    /**
     * Извлекает jar из встроенного ресурса. Возвращает {@code true} если успешно.
     * Сначала распаковывает во временный файл и проверяет, что это валидный JAR,
     * чтобы при повреждённом ресурсе не остался испорченный authlib-injector.jar.
     */
    private boolean extractBundled() throws IOException {
        try (InputStream in = AuthLibInjector.class.getResourceAsStream(BUNDLED_RESOURCE)) {
            if (in == null) return false;
            Path tmp = jarPath.resolveSibling("authlib-injector.jar.tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            if (!isValidJar(tmp)) {
                Files.deleteIfExists(tmp);
                log.warn("Bundled authlib-injector resource is not a valid JAR — falling back to network.");
                return false;
            }
            Files.move(tmp, jarPath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
    }

    /** Скачивает jar по URL в указанный путь, проверяя HTTP-ответ и валидность JAR. */
    private void downloadTo(String url, Path dest) throws IOException, InterruptedException {
        HttpClient http = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(15))
                .build();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "Mozilla/5.0")
                .GET()
                .timeout(Duration.ofMinutes(2))
                .build();

        // Проверка на корректность — не по Content-Type, а открытием скачанного
        // файла как ZIP (isValidJar). Так HTML-тело (captive-портал, страница ошибки)
        // не пройдёт за JAR, а файл останется в .tmp и будет удалён.
        Path tmp = dest.resolveSibling("authlib-injector.jar.tmp");
        HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(tmp));

        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            Files.deleteIfExists(tmp);
            throw new IOException("HTTP " + response.statusCode());
        }

        if (!isValidJar(tmp)) {
            Files.deleteIfExists(tmp);
            throw new IOException("downloaded file is not a valid JAR");
        }
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Проверяет что файл существует, открывается как ZIP/JAR и не пуст. */
    private boolean isValidJar(Path path) {
        if (!Files.exists(path)) return false;
        try (ZipFile zf = new ZipFile(path.toFile())) {
            return zf.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public Path getJarPath() { return jarPath; }
}
