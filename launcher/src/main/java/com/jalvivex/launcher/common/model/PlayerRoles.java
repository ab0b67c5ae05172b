/*
 * Holds a player's roles as read from JSON: one site-wide role string, a list of per-server
 * entries and a map of entries keyed by string. Both collections use the nested ServerRole shape
 * of server name, group, online flag and last-seen text.
 */
package com.jalvivex.launcher.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerRoles {
    private String siteRole;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ServerRole {
        private String server;
        private String group;
        private boolean online;
        /**
         * Kept as raw text; nothing in this class parses it.
         */
        private String lastSeen;

        public ServerRole() {}
        public ServerRole(String server, String group, boolean online, String lastSeen) {
            this.server = server;
            this.group = group;
            this.online = online;
            this.lastSeen = lastSeen;
        }

        public String getServer() { return server; }
        public void setServer(String server) { this.server = server; }
        public String getGroup() { return group; }
        public void setGroup(String group) { this.group = group; }
        public boolean isOnline() { return online; }
        public void setOnline(boolean online) { this.online = online; }
        public String getLastSeen() { return lastSeen; }
        public void setLastSeen(String lastSeen) { this.lastSeen = lastSeen; }
    }

    private List<ServerRole> servers = new ArrayList<>();
    /**
     * LinkedHashMap keeps keys in insertion order, so entries read from JSON iterate in the order
     * they appeared. Both collections start empty rather than null.
     */
    private Map<String, ServerRole> builds = new LinkedHashMap<>();

    public String getSiteRole() { return siteRole; }
    public void setSiteRole(String siteRole) { this.siteRole = siteRole; }
    public List<ServerRole> getServers() { return servers; }
    public void setServers(List<ServerRole> servers) { this.servers = servers; }
    public Map<String, ServerRole> getBuilds() { return builds; }
    public void setBuilds(Map<String, ServerRole> builds) { this.builds = builds; }
}
