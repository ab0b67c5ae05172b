/*
 * Reads client data from the server through the shared LauncherApiClient, so both calls get its
 * host failover, Bearer token and the one retry after a 401 refresh.
 */
package com.jalvivex.launcher.client.api;

import com.jalvivex.launcher.common.model.ClientProfile;
import com.jalvivex.launcher.common.protocol.response.ClientListResponse;

import java.io.IOException;

public class ClientApi {
    private final LauncherApiClient client;

    public ClientApi(LauncherApiClient client) {
        this.client = client;
    }

    /**
     * GET /api/clients — список доступных клиентов.
     */
    public ClientListResponse getClients() throws IOException, InterruptedException {
        // A non-2xx status is thrown as UnauthorizedException for 401 or as HttpStatusException,
        // so a result is never returned for an error status.
        return client.get("/api/clients", ClientListResponse.class);
    }

    /** GET /api/clients/{id} — профиль клиента. */
    public ClientProfile getClient(String id) throws IOException, InterruptedException {
        return client.get("/api/clients/" + id, ClientProfile.class);
    }
}
