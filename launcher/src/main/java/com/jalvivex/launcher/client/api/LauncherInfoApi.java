/*
 * Fetches the launcher link settings and the game server status as small records by GET on the
 * shared client, which handles failover, token refresh and status errors.
 */
package com.jalvivex.launcher.client.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;

/** Ссылки лаунчера и статус игрового сервера. */
public class LauncherInfoApi {

    /**
     * Unknown JSON fields are ignored, so the server can add keys without breaking the parsing of
     * these three URLs.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Links(String siteUrl, String registerUrl, String resetPasswordUrl) {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ServerStatus(
            boolean configured,
            boolean online,
            int players,
            int max,
            int latencyMs
    ) {
    }

    /**
     * The client is shared, so the token set at login is sent with both requests.
     */
    private final LauncherApiClient client;

    public LauncherInfoApi(LauncherApiClient client) {
        this.client = client;
    }

    /** GET /api/launcher/links — URL сайта, регистрации и сброса пароля. */
    public Links links() throws IOException, InterruptedException {
        return client.get("/api/launcher/links", Links.class);
    }

    /** GET /api/server/status — статус игрового сервера. */
    public ServerStatus serverStatus() throws IOException, InterruptedException {
        return client.get("/api/server/status", ServerStatus.class);
    }
}
