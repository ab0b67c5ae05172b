package com.jalvivex.launcher.client.api;

import static com.jalvivex.launcher.TestHttp.reply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivex.launcher.TestHttp;
import com.jalvivex.launcher.client.storage.LocalStorage;
import com.jalvivex.launcher.common.protocol.response.AuthResponse;
import com.jalvivex.launcher.common.util.JsonUtil;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Login and session refresh, wired as App.start wires them. */
class AuthApiTest {

    private HttpServer server;
    private LauncherApiClient client;
    private LocalStorage storage;
    private AuthApi auth;
    private final AtomicInteger refreshCalls = new AtomicInteger();
    private final AtomicInteger listCalls = new AtomicInteger();

    @BeforeEach
    void setUp() throws Exception {
        server = TestHttp.start();
        server.createContext("/api/auth/login", ex -> {
            Map<?, ?> req = JsonUtil.fromJson(TestHttp.body(ex), Map.class);
            AuthResponse r = new AuthResponse();
            if ("pw".equals(req.get("password"))) {
                r.setSuccess(true);
                r.setToken("access-1");
                r.setRefreshToken("refresh-1");
            } else {
                r.setError("Неверный пароль");
            }
            reply(ex, 200, r);
        });
        server.createContext("/api/auth/refresh", ex -> {
            refreshCalls.incrementAndGet();
            AuthResponse r = new AuthResponse();
            r.setSuccess(true);
            r.setToken("access-2");
            reply(ex, 200, r);
        });
        // Only the refreshed token is accepted.
        server.createContext("/api/clients", ex -> {
            listCalls.incrementAndGet();
            boolean ok = "Bearer access-2".equals(ex.getRequestHeaders().getFirst("Authorization"));
            reply(ex, ok ? 200 : 401, ok ? "{\"clients\":[]}" : "{}");
        });
        client = new LauncherApiClient(TestHttp.url(server));
        storage = new LocalStorage();
        auth = new AuthApi(client, storage);
        client.setRefreshCallback(auth::refresh);
    }

    @AfterEach
    void tearDown() throws Exception {
        server.stop(0);
        storage.clear();
    }

    @Test
    void loginStoresTokensOnlyOnSuccess() throws Exception {
        client.setToken("old");
        storage.setToken("old");
        storage.setRefreshToken("old-refresh");

        AuthResponse failed = auth.login("Steve", "wrong");
        assertFalse(failed.isSuccess());
        assertEquals("Неверный пароль", failed.getError());
        assertEquals("old", client.getToken());
        assertEquals("old", storage.getToken());
        assertEquals("old-refresh", storage.getRefreshToken());

        assertTrue(auth.login("Steve", "pw").isSuccess());
        assertEquals("access-1", client.getToken());
        assertEquals("access-1", storage.getToken());
        assertEquals("refresh-1", storage.getRefreshToken());
    }

    @Test
    void unauthorizedRequestIsRefreshedAndRetriedOnce() throws Exception {
        client.setToken("expired");
        storage.setRefreshToken("refresh-1");

        new ClientApi(client).getClients();

        assertEquals(1, refreshCalls.get());
        assertEquals(2, listCalls.get());
        assertEquals("access-2", client.getToken());
        assertEquals("access-2", storage.getToken());
        // No new refresh token came, so the old one is kept.
        assertEquals("refresh-1", storage.getRefreshToken());
    }

    @Test
    void secondUnauthorizedEndsTheSession() throws Exception {
        server.createContext("/api/always401", ex -> {
            listCalls.incrementAndGet();
            reply(ex, 401, "{}");
        });
        client.setToken("expired");
        storage.setRefreshToken("refresh-1");

        assertThrows(UnauthorizedException.class, () -> client.get("/api/always401", Map.class));
        assertEquals(1, refreshCalls.get());
        assertEquals(2, listCalls.get());
    }

    @Test
    void withoutRefreshTokenNoRefreshIsSent() {
        client.setToken("expired");

        assertThrows(UnauthorizedException.class, () -> new ClientApi(client).getClients());
        assertEquals(0, refreshCalls.get());
        assertEquals(1, listCalls.get());
    }
}
