package com.jalvivex.launcher.client.api;

import com.jalvivex.launcher.client.storage.LocalStorage;
import com.jalvivex.launcher.common.protocol.request.AuthRequest;
import com.jalvivex.launcher.common.protocol.request.RefreshRequest;
import com.jalvivex.launcher.common.protocol.response.AuthResponse;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API авторизации.
 *
 *  - login: POST /api/auth/login
 *  - refresh: POST /api/auth/refresh
 */
public class AuthApi {
    private static final Logger log = LoggerFactory.getLogger(AuthApi.class);

    private final LauncherApiClient client;
    private final LocalStorage storage;

    public AuthApi(LauncherApiClient client, LocalStorage storage) {
        this.client = client;
        this.storage = storage;
    }

    /**
     * POST /api/auth/login с телом AuthRequest.
     */
    public AuthResponse login(String login, String password) throws IOException, InterruptedException {
        AuthRequest request = new AuthRequest(login, password);
        AuthResponse response = client.post("/api/auth/login", request, AuthResponse.class);

        // On failure the tokens already on the client and in storage stay as they were, and the
        // response is returned as is for the UI.
        if (response.isSuccess()) {
            // Сохраняем JWT и на клиенте, и в storage
            client.setToken(response.getToken());
            // The access token goes to the HTTP client and storage; the refresh token goes to
            // storage only.
            storage.setToken(response.getToken());
            storage.setRefreshToken(response.getRefreshToken());
        }

        return response;
    }

    /**
     * POST /api/auth/refresh с телом RefreshRequest.
     * Возвращает новый accessToken или null, если refresh не поддержан/не успешен.
     */
    public String refresh() {
        // Never throws: every failure becomes null, which fits the RefreshCallback contract.
        String refreshToken = storage.getRefreshToken();
        // Without a stored refresh token no request is sent.
        if (refreshToken == null || refreshToken.isBlank()) return null;
        try {
            AuthResponse response = client.post("/api/auth/refresh", new RefreshRequest(refreshToken), AuthResponse.class);
            // A success without a token counts as failure, and the stored tokens are left
            // untouched.
            if (!response.isSuccess() || response.getToken() == null) return null;
            // Сохраняем новый accessToken в storage.
            // Новый refreshToken тоже берём, если он пришёл.
            storage.setToken(response.getToken());
            // If no new refresh token arrives, the old one is kept.
            if (response.getRefreshToken() != null) {
                storage.setRefreshToken(response.getRefreshToken());
            }
            try {
                storage.save();
            } catch (IOException e) {
                // отдельный try, чтобы не валить всю процедуру refresh — токен уже получен.
                log.warn("Failed to persist refreshed tokens to local storage", e);
            }
            // The token is returned even if saving failed, so the current session keeps working.
            return response.getToken();
        } catch (Exception ignored) {
            // Любая ошибка refresh = считаем "не выходит сейчас" и просим логиниться заново.
            return null;
        }
    }
}
