package com.jalvivex.launcher.stub.server;

import com.jalvivex.launcher.client.api.LauncherInfoApi;
import com.jalvivex.launcher.client.util.SafePaths;
import com.jalvivex.launcher.common.model.ClientProfile;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.model.ModEntry;
import com.jalvivex.launcher.common.model.PlayerRoles;
import com.jalvivex.launcher.common.model.SyncMode;
import com.jalvivex.launcher.common.net.ServerPinger;
import com.jalvivex.launcher.common.protocol.request.AuthRequest;
import com.jalvivex.launcher.common.protocol.request.RefreshRequest;
import com.jalvivex.launcher.common.protocol.request.SyncRequest;
import com.jalvivex.launcher.common.protocol.response.AuthResponse;
import com.jalvivex.launcher.common.protocol.response.ClientListResponse;
import com.jalvivex.launcher.common.protocol.response.SyncResponse;
import com.jalvivex.launcher.common.util.HashUtil;
import com.jalvivex.launcher.common.util.JsonUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * STAND-IN for the launch server: serves a data folder (accounts, roles, build profiles and
 * build files) with the endpoints the launcher calls, on 127.0.0.1, and starts the game server
 * stand-in beside it. Usage: {@code java -jar launch-server.jar <data folder>}.
 *
 * <p>Data folder: {@code server.properties} (settings), {@code accounts.properties}
 * (login = password), {@code roles/<login>.json} (PlayerRoles), {@code clients/<id>.json}
 * (ClientProfile without files) and {@code files/} (served under {@code /files/}; a build's
 * files are {@code files/<id>/}).</p>
 */
public final class LaunchServer {

    private record Session(String login, long expiresAt) {}

    private final Path data;
    private final Properties settings;
    private final Properties accounts;
    private final long tokenTtlMillis;
    /** Port of the game server stand-in; 0 turns it and /api/server/status off. */
    private final int gamePort;
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private LaunchServer(Path data) throws IOException {
        this.data = data;
        this.settings = load(data.resolve("server.properties"));
        this.accounts = load(data.resolve("accounts.properties"));
        this.tokenTtlMillis = Long.parseLong(settings.getProperty("token.ttl.seconds", "300")) * 1000;
        this.gamePort = Integer.parseInt(settings.getProperty("game.port", "25565"));
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/launch-server/target/sample").toAbsolutePath();
        LaunchServer server = new LaunchServer(data);
        if (server.gamePort > 0) {
            GameServer game = new GameServer(server.gamePort, server.settings.getProperty("game.version", "1.21.1"),
                    Integer.parseInt(server.settings.getProperty("game.players", "0")),
                    Integer.parseInt(server.settings.getProperty("game.max", "20")));
            game.start();
            log("game server stand-in on 127.0.0.1:" + game.port());
        }
        int port = Integer.parseInt(server.settings.getProperty("http.port", "8080"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", server::handle);
        http.setExecutor(java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
        http.start();
        log("launch server stand-in on http://127.0.0.1:" + port + ", data " + data);
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        log(method + " " + path);
        try {
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (path.equals("/api/launcher/version")) {
                sendJson(ex, 200, Map.of("version", "1.0.0"));
            } else if (path.equals("/api/launcher/links")) {
                sendJson(ex, 200, new LauncherInfoApi.Links(settings.getProperty("site.url"),
                        settings.getProperty("register.url"), settings.getProperty("reset.url")));
            } else if (path.equals("/api/server/status")) {
                sendJson(ex, 200, serverStatus());
            } else if (path.equals("/api/auth/login") && method.equals("POST")) {
                sendJson(ex, 200, login(read(ex, AuthRequest.class)));
            } else if (path.equals("/api/auth/refresh") && method.equals("POST")) {
                sendJson(ex, 200, refresh(read(ex, RefreshRequest.class)));
            } else if (path.equals("/api/auth/logout") && method.equals("POST")) {
                String login = refreshTokens.remove(String.valueOf(read(ex, RefreshRequest.class).refreshToken()));
                accessTokens.values().removeIf(s -> s.login().equals(login));
                sendJson(ex, 200, Map.of());
            } else {
                String login = authorizedLogin(ex);
                if (login == null) {
                    sendJson(ex, 401, Map.of("error", "unauthorized"));
                } else if (path.equals("/api/clients")) {
                    sendJson(ex, 200, clientList(login));
                } else if (path.startsWith("/api/clients/")) {
                    ClientProfile p = profile(path.substring("/api/clients/".length()));
                    sendJson(ex, p != null ? 200 : 404, p != null ? p : Map.of("error", "no such build"));
                } else if (path.equals("/api/sync/check") && method.equals("POST")) {
                    SyncResponse diff = syncCheck(read(ex, SyncRequest.class));
                    sendJson(ex, diff != null ? 200 : 404, diff != null ? diff : Map.of("error", "no such build"));
                } else if (path.equals("/api/guard/report") && method.equals("POST")) {
                    log("guard report from " + login + ": " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    sendJson(ex, 200, Map.of());
                } else {
                    sendJson(ex, 404, Map.of("error", "not found"));
                }
            }
        } catch (IOException | RuntimeException e) {
            log("error: " + e);
            sendJson(ex, 400, Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    // ---------------------------------------------------------------- auth

    private AuthResponse login(AuthRequest req) {
        String password = req.login() != null ? accounts.getProperty(req.login()) : null;
        if (password == null || !password.equals(req.password())) {
            AuthResponse fail = new AuthResponse();
            fail.setError("Неверный логин или пароль");
            return fail;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, req.login());
        return session(req.login(), refresh);
    }

    /** Exchanges a refresh token for a new access token and a new refresh token. */
    private AuthResponse refresh(RefreshRequest req) {
        String login = req.refreshToken() != null ? refreshTokens.remove(req.refreshToken()) : null;
        if (login == null) {
            AuthResponse fail = new AuthResponse();
            fail.setError("Сессия истекла");
            return fail;
        }
        String refresh = UUID.randomUUID().toString();
        refreshTokens.put(refresh, login);
        return session(login, refresh);
    }

    private AuthResponse session(String login, String refresh) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, new Session(login, System.currentTimeMillis() + tokenTtlMillis));
        AuthResponse ok = new AuthResponse();
        ok.setSuccess(true);
        ok.setToken(token);
        ok.setRefreshToken(refresh);
        ok.setUsername(login);
        // The same account always gets the same UUID.
        ok.setUuid(UUID.nameUUIDFromBytes(("OfflinePlayer:" + login).getBytes(StandardCharsets.UTF_8)));
        return ok;
    }

    /** The account of a valid, unexpired Bearer token, or null. */
    private String authorizedLogin(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        Session s = accessTokens.get(header.substring("Bearer ".length()));
        if (s == null || s.expiresAt() < System.currentTimeMillis()) return null;
        return s.login();
    }

    // ---------------------------------------------------------------- builds

    private ClientListResponse clientList(String login) throws IOException {
        List<ClientSummary> clients = new ArrayList<>();
        try (Stream<Path> files = Files.list(data.resolve("clients"))) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                String id = f.getFileName().toString().replaceFirst("\\.json$", "");
                clients.add(summary(profile(id)));
            }
        }
        ClientListResponse resp = new ClientListResponse();
        resp.setClients(clients);
        Path roles = data.resolve("roles").resolve(login + ".json");
        if (Files.exists(roles)) resp.setRoles(JsonUtil.fromJson(Files.readString(roles), PlayerRoles.class));
        return resp;
    }

    private static ClientSummary summary(ClientProfile p) {
        ClientSummary s = new ClientSummary();
        s.setId(p.getId());
        s.setName(p.getName());
        s.setVersion(p.getVersion());
        s.setModloader(p.getModloader());
        s.setModloaderVersion(p.getModloaderVersion());
        s.setJavaVersion(p.getJavaVersion());
        s.setDescription(p.getDescription());
        s.setBannerUrl(p.getBannerUrl());
        s.setBanners(p.getBanners());
        s.setServerIp(p.getServerIp());
        s.setServerPort(p.getServerPort());
        s.setFileCount(p.getFileCount());
        s.setTotalSize(p.getTotalSize());
        s.setIndexHash(p.computeIndexHash());
        return s;
    }

    /** The profile from clients/<id>.json with its files listed from files/<id>/, or null. */
    private ClientProfile profile(String id) throws IOException {
        Path json;
        try {
            json = SafePaths.resolveChild(data.resolve("clients"), id + ".json");
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!Files.isRegularFile(json)) return null;
        ClientProfile p = JsonUtil.fromJson(Files.readString(json), ClientProfile.class);
        p.setId(id);
        List<ModEntry> entries = new ArrayList<>();
        Path root = data.resolve("files").resolve(id);
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    entries.add(new ModEntry(f.getFileName().toString(), rel, "/files/" + id + "/" + rel,
                            HashUtil.sha256(f), Files.size(f)));
                }
            }
        }
        p.setFiles(entries);
        return p;
    }

    /**
     * REQUIRED files that are missing or differ, ONCE files only when missing, IGNORE never;
     * to delete: local files in REQUIRED mode that the build no longer has.
     */
    private SyncResponse syncCheck(SyncRequest req) throws IOException {
        ClientProfile p = profile(req.clientId());
        if (p == null) return null;
        Map<String, String> local = new HashMap<>();
        if (req.files() != null) req.files().forEach(f -> local.put(f.path(), f.hash()));
        SyncResponse resp = new SyncResponse();
        Set<String> serverPaths = new HashSet<>();
        for (ModEntry e : p.getFiles()) {
            serverPaths.add(e.getPath());
            SyncMode mode = p.syncModeFor(e.getPath());
            String have = local.get(e.getPath());
            if (mode == SyncMode.IGNORE) continue;
            if (have == null || (mode == SyncMode.REQUIRED && !have.equalsIgnoreCase(e.getHash()))) {
                resp.getToDownload().add(e);
            }
        }
        for (String path : local.keySet()) {
            if (!serverPaths.contains(path) && p.syncModeFor(path) == SyncMode.REQUIRED) {
                resp.getToDelete().add(path);
            }
        }
        resp.setUpToDate(resp.getToDownload().isEmpty() && resp.getToDelete().isEmpty());
        return resp;
    }

    private LauncherInfoApi.ServerStatus serverStatus() {
        if (gamePort <= 0) return new LauncherInfoApi.ServerStatus(false, false, 0, 0, -1);
        ServerPinger.PingResult r = ServerPinger.ping(InetAddress.getLoopbackAddress().getHostAddress(), gamePort);
        return new LauncherInfoApi.ServerStatus(true, r.online(), r.playersOnline(), r.playersMax(), r.latencyMs());
    }

    // ---------------------------------------------------------------- HTTP helpers

    private void sendFile(HttpExchange ex, String rel) throws IOException {
        Path file;
        try {
            file = SafePaths.resolveChild(data.resolve("files"), rel);
        } catch (IllegalArgumentException e) {
            file = null;
        }
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(ex, 404, Map.of("error", "not found"));
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody(); InputStream in = Files.newInputStream(file)) {
            in.transferTo(out);
        }
    }

    private static <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        return JsonUtil.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), type);
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JsonUtil.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Properties load(Path file) throws IOException {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        return props;
    }

    private static void log(String message) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " [launch-server] " + message);
    }
}
