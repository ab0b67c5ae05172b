package com.jalvivex.launcher.client.api;

import com.jalvivex.launcher.common.net.HostResolver;
import com.jalvivex.launcher.common.util.JsonUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.function.LongConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP-клиент к LaunchServer с failover по нескольким хостам.
 * Если текущий хост недоступен по сети, запрос повторяется на следующем.
 * При успешном ответе с другого хоста — baseUrl зафиксирован на нём (sticky).
 */
public class LauncherApiClient {
    private static final Logger log = LoggerFactory.getLogger(LauncherApiClient.class);

    /** Текущий активный baseUrl (после failover — тот, что реально ответил). */
    private volatile String baseUrl;
    /**
     * Never empty, normalized and immutable; the order is the failover order.
     */
    private final List<String> hosts;
    /**
     * Only moves forward; there is no wrap-around back to the first host.
     */
    private volatile int hostIndex;
    private final HttpClient http;

    private volatile String token;

    /**
     * Refresh-коллбэк: при 401 клиент вызывает его, получает свежий токен, запоминает его
     * и повторяет запрос. Без коллбэка refresh недоступен, и 401 уходит наверх.
     * <p>
     * Вызов защищён double-check под синхронизацией, чтобы параллельные запросы, каждый из
     * которых получил 401, не обновляли токен по кругу.
     */
    @FunctionalInterface
    public interface RefreshCallback {
        /** Исключение или возврат null = "получить новый токен не удалось", запрос
         *  завершится с 401 как раньше. */
        String refresh() throws Exception;
    }

    private volatile RefreshCallback refreshCallback;
    /**
     * This is a separate lock from the one switchToNextHost uses on this, so a slow refresh does
     * not block host switching.
     */
    private final Object refreshLock = new Object();

    public void setRefreshCallback(RefreshCallback cb) {
        this.refreshCallback = cb;
    }

    public String getToken() {
        return token;
    }

    public LauncherApiClient(String baseUrl) {
        this(List.of(HostResolver.normalize(baseUrl)));
    }

    public LauncherApiClient(List<String> hosts) {
        List<String> normalized = new ArrayList<>();
        for (String h : hosts) {
            String n = HostResolver.normalize(h);
            // Hosts that normalize to an empty string are dropped.
            if (!n.isEmpty()) normalized.add(n);
        }
        // If no usable host remains, localhost is used so that hosts is never empty.
        if (normalized.isEmpty()) normalized.add("http://localhost:8080");
        this.hosts = List.copyOf(normalized);
        this.baseUrl = this.hosts.get(0);
        this.hostIndex = 0;

        // Ограниченный connectTimeout; таймауты ответа задаём на каждом запросе.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_1_1)
                .build();
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Универсальный POST с JSON телом и типом ответа.
     *
     * При 401 — если refresh-callback настроен и смог выдать новый токен,
     * повторяет запрос (один раз) с новым Bearer'ом.
     * Если refresh недоступен или сам упал — отдаём 401 как есть.
     */
    public <T> T post(String path, Object body, Class<T> responseType) throws IOException, InterruptedException {
        String json = JsonUtil.toJson(body);
        // The token is captured before sending so tryRefresh can tell whether another thread has
        // already replaced it.
        String attemptToken = this.token;
        HttpResponse<String> response = withFailover(base -> sendPost(base, path, json, attemptToken));

        // Only one retry: a second 401 ends in checkStatus as UnauthorizedException.
        if (response.statusCode() == 401) {
            String fresh = tryRefresh(attemptToken);
            if (fresh != null) {
                response = withFailover(base -> sendPost(base, path, json, fresh));
            }
        }

        checkStatus(response);
        return JsonUtil.fromJson(response.body(), responseType);
    }

    private HttpResponse<String> sendPost(String base, String path, String json, String bearer) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .timeout(Duration.ofSeconds(30));
        // With no token, no Authorization header is sent.
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Универсальный GET. См. {@link #post} по поводу 401 + refresh.
     */
    public <T> T get(String path, Class<T> responseType) throws IOException, InterruptedException {
        String attemptToken = this.token;
        HttpResponse<String> response = withFailover(base -> sendGet(base, path, attemptToken));

        if (response.statusCode() == 401) {
            String fresh = tryRefresh(attemptToken);
            if (fresh != null) {
                response = withFailover(base -> sendGet(base, path, fresh));
            }
        }

        checkStatus(response);
        return JsonUtil.fromJson(response.body(), responseType);
    }

    private HttpResponse<String> sendGet(String base, String path, String bearer) throws IOException, InterruptedException {
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(base + path))
                .GET()
                .timeout(Duration.ofSeconds(30));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Скачивает бинарник (файл клиента) напрямую в указанный путь без загрузки в память.
     * Тот же контекст refresh-токена, что и post/get — повторяет запрос один раз после 401.
     */
    public void downloadFile(String urlPath, Path destination) throws IOException, InterruptedException {
        downloadFile(urlPath, destination, null);
    }

    /**
     * То же, что {@link #downloadFile(String, Path)}, но вызывает {@code onBytes} с приращением
     * скачанных байт (по мере прихода данных). Скачиваем во временный {@code <dest>.part} и
     * переименовываем в {@code destination} только на статусе 2xx, чтобы после ошибочного
     * HTTP-ответа на месте файла не оставался частичный.
     */
    public void downloadFile(String urlPath, Path destination, LongConsumer onBytes)
            throws IOException, InterruptedException {
        Files.createDirectories(destination.getParent());
        // The name must match the one in sendDownload: "client.jar" becomes "client.jar.part".
        Path tmp = destination.resolveSibling(destination.getFileName() + ".part");
        boolean done = false;
        try {
            String attemptToken = this.token;
            HttpResponse<Path> response = withFailover(
                    base -> sendDownload(base, urlPath, destination, attemptToken, onBytes));
            int code = response.statusCode();
            if (code == 401) {
                String fresh = tryRefresh(attemptToken);
                if (fresh != null) {
                    response = withFailover(
                            base -> sendDownload(base, urlPath, destination, fresh, onBytes));
                    code = response.statusCode();
                }
            }
            // An error body is also written to .part; the finally block removes it.
            if (code < 200 || code >= 300) {
                if (code == 401) {
                    throw new UnauthorizedException(
                            "Session expired or invalid (HTTP 401 for " + response.uri() + ")");
                }
                throw new HttpStatusException(code, "HTTP " + code + " for " + response.uri());
            }
            // Успех — переименовываем .part в destination с заменой существующего файла.
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING);
            done = true;
        } finally {
            // This runs on any exit without a move, including exceptions and interruption, so no
            // .part file is left behind.
            if (!done) {
                try { Files.deleteIfExists(tmp); } catch (IOException ignored) { /* best-effort */ }
            }
        }
    }

    /** Обёртка над BodySubscriber для подсчёта приходящих байт перед передачей в сабскрайбер-файла. */
    private static HttpResponse.BodySubscriber<Path> counting(
            final HttpResponse.BodySubscriber<Path> delegate,
            final LongConsumer onBytes) {
        return new HttpResponse.BodySubscriber<Path>() {
            @Override public CompletionStage<Path> getBody() { return delegate.getBody(); }
            @Override public void onSubscribe(Flow.Subscription s) { delegate.onSubscribe(s); }
            // Bytes are counted before the buffers are passed on, because the delegate may consume
            // them and leave remaining() at 0.
            @Override public void onNext(List<ByteBuffer> items) {
                long n = 0;
                for (ByteBuffer b : items) n += b.remaining();
                delegate.onNext(items);
                // Empty batches are not reported, so onBytes only ever receives positive
                // increments.
                if (n > 0) {
                    try { onBytes.accept(n); } catch (RuntimeException ignored) { /* не роняем стрим из-за коллбэка */ }
                }
            }
            @Override public void onError(Throwable t) { delegate.onError(t); }
            @Override public void onComplete() { delegate.onComplete(); }
        };
    }

    private HttpResponse<Path> sendDownload(String base, String urlPath, Path destination,
                                            String bearer, LongConsumer onBytes)
            throws IOException, InterruptedException {
        // Путь кодируем посегментно: с сырыми пробелами URI.create бросает IllegalArgumentException.
        // Тело пишем во временный .part рядом с destination.
        Path tmp = destination.resolveSibling(destination.getFileName() + ".part");
        HttpRequest.Builder b = HttpRequest.newBuilder()
                .uri(URI.create(base + encodePath(urlPath)))
                .GET()
                .timeout(Duration.ofMinutes(5));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);

        HttpResponse.BodyHandler<Path> toFile =
                HttpResponse.BodyHandlers.ofFile(
                        tmp,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
        if (onBytes == null) {
            return http.send(b.build(), toFile);
        }
        return http.send(b.build(), info -> {
            final HttpResponse.BodySubscriber<Path> sub = toFile.apply(info);
            // Считаем байты только на 2xx — на ошибках тело мы всё равно не используем.
            return (info.statusCode() >= 200 && info.statusCode() < 300) ? counting(sub, onBytes) : sub;
        });
    }

    /**
     * Вызывает refresh-коллбэк, если он настроен. Возвращает свежий токен или null,
     * если refresh недоступен / упал. Параллельные вызовы защищены double-check'ом под синхронизацией.
     */
    private String tryRefresh(String expiredToken) {
        // Read once, because the volatile field can be replaced at any time.
        RefreshCallback cb = refreshCallback;
        if (cb == null) return null;
        synchronized (refreshLock) {
            // Если за время ожидания замка другой поток уже получил новый токен —
            // возвращаем его, не дёргаем сервер зря.
            if (token != null && !token.equals(expiredToken)) return token;
            try {
                String fresh = cb.refresh();
                // A null result leaves the old token in place.
                if (fresh != null) token = fresh;
                return fresh;
            } catch (Exception e) {
                log.warn("Refresh callback threw while exchanging refresh token", e);
                return null;
            }
        }
    }

    /**
     * Исполняет запрос на текущем baseUrl. При сетевой ошибке пытается следующий mirror
     * из списка. Полученный ответ — даже 401/404/500 — НЕ триггерит failover (это ответ
     * от сервера, не сетевая недоступность). При переключении — sticky на новом хосте.
     */
    private <T> HttpResponse<T> withFailover(HostCall<T> call) throws IOException, InterruptedException {
        IOException last = null;
        // At most one attempt per host. A timeout is also an IOException and moves to the next
        // host; InterruptedException propagates immediately.
        for (int i = 0; i < hosts.size(); i++) {
            // baseUrl is re-read on each attempt because another thread may have switched it
            // already.
            String base = baseUrl;
            try {
                return call.run(base);
            } catch (IOException e) {
                last = e;
                log.warn("Host {} unreachable ({}); trying next mirror", base, e.getMessage());
                if (!switchToNextHost(base)) break;
            }
        }
        // hosts is never empty, so last is set whenever the loop ends without a response.
        throw last != null ? last : new IOException("No reachable host");
    }

    @FunctionalInterface
    private interface HostCall<T> {
        HttpResponse<T> run(String base) throws IOException, InterruptedException;
    }

    /**
     * Переключается на следующий хост в списке. Если следующего нет — возвращает false.
     */
    private synchronized boolean switchToNextHost(String failed) {
        // With a single host there is nothing to fail over to.
        if (hosts.size() <= 1) return false;
        // Если уже сдвинулись с failed-хоста (параллельный поток уже перешёл) — просто продолжаем.
        if (!baseUrl.equals(failed)) return true;
        // Иначе сдвигаемся на следующий.
        int next = hostIndex + 1;
        // After the last host the switching stops; it does not go back to the first.
        if (next >= hosts.size()) return false;
        hostIndex = next;
        baseUrl = hosts.get(next);
        return true;
    }

    /**
     * Percent-encode каждого сегмента пути отдельно, чтобы '/' оставался разделителем,
     * а кириллица/пробелы/прочее — экранировались. java.net.URLEncoder использует
     * application/x-www-form-urlencoded (пробел → '+'), что нам не подходит в URI path —
     * '+' там остаётся как-есть, и сервер его не раскодирует обратно в пробел. Поэтому
     * после кодирования заменяем '+' на "%20".
     */
    static String encodePath(String urlPath) {
        // null and an empty string are returned unchanged.
        if (urlPath == null || urlPath.isEmpty()) return urlPath;
        // The -1 limit keeps empty segments, so leading and trailing slashes survive. Example:
        // "/files/My Mod.jar" becomes "/files/My%20Mod.jar". A literal '+' is encoded as "%2B", so
        // the replace affects only spaces.
        String[] segments = urlPath.split("/", -1);
        StringBuilder sb = new StringBuilder(urlPath.length() + 16);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    /**
     * На не-2xx отдаём {@link UnauthorizedException} для 401 и {@link HttpStatusException}
     * с HTTP-кодом для всего остального.
     */
    private void checkStatus(HttpResponse<?> response) throws IOException {
        int code = response.statusCode();
        // 401 is checked first. UnauthorizedException is an IOException, so callers catching
        // IOException receive it too.
        if (code == 401)
            throw new UnauthorizedException("Session expired or invalid (HTTP 401 for " + response.uri() + ")");
        if (code < 200 || code >= 300)
            throw new HttpStatusException(code, "HTTP " + code + " for " + response.uri());
    }

    /**
     * This may differ from the first host after a failover.
     */
    public String getBaseUrl() {
        return baseUrl;
    }
}
