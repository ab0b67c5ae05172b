package com.jalvivex.launcher.common.protocol.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalvivex.launcher.common.model.ClientSummary;
import com.jalvivex.launcher.common.model.PlayerRoles;

import java.util.ArrayList;
import java.util.List;

/** Ответ GET /api/clients: сборки и роли игрока. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientListResponse {

    private List<ClientSummary> clients = new ArrayList<>();
    private PlayerRoles roles;

    public List<ClientSummary> getClients() { return clients; }
    public void setClients(List<ClientSummary> clients) { this.clients = clients; }

    public PlayerRoles getRoles() { return roles; }
    public void setRoles(PlayerRoles roles) { this.roles = roles; }
}
