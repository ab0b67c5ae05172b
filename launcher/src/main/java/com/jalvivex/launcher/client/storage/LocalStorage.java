package com.jalvivex.launcher.client.storage;

import com.jalvivex.launcher.client.util.LauncherPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

/**
 * Persists the session in a small {@code session.properties} file resolved via
 * {@link LauncherPaths}, using plain Java Properties serialization.
 */
public class LocalStorage {

    private static final Path STORAGE_FILE = LauncherPaths.resolve("session.properties");

    private String token;
    private String username;
    private UUID uuid;
    private String refreshToken;
    /** Whether this session should be persisted to disk (the "remember me" choice). */
    private boolean persistent = true;

    public static LocalStorage load() {
        LocalStorage s = new LocalStorage();
        if (!Files.exists(STORAGE_FILE)) return s;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(STORAGE_FILE)) {
            props.load(in);
        } catch (IOException e) {
            return s;
        }
        s.token = props.getProperty("token");
        s.username = props.getProperty("username");
        String uuidStr = props.getProperty("uuid");
        if (uuidStr != null) {
            try { s.uuid = UUID.fromString(uuidStr); } catch (IllegalArgumentException ignored) {}
        }
        s.refreshToken = props.getProperty("refreshToken");
        return s;
    }

    public void save() throws IOException {
        save(STORAGE_FILE);
    }

    /** Writes the session to {@code file}, or deletes it when the session is not persistent. */
    void save(Path file) throws IOException {
        if (!persistent) {
            Files.deleteIfExists(file);
            return;
        }
        Files.createDirectories(file.getParent());
        Properties props = new Properties();
        if (token != null)        props.setProperty("token", token);
        if (username != null)     props.setProperty("username", username);
        if (uuid != null)         props.setProperty("uuid", uuid.toString());
        if (refreshToken != null) props.setProperty("refreshToken", refreshToken);
        try (OutputStream out = Files.newOutputStream(file)) {
            props.store(out, "Launcher Session — DO NOT EDIT");
        }
    }

    public void clear() throws IOException {
        token = null;
        username = null;
        uuid = null;
        refreshToken = null;
        Files.deleteIfExists(STORAGE_FILE);
    }

    public boolean hasSession() {
        return token != null && !token.isBlank()
                && username != null && !username.isBlank()
                && uuid != null;
    }

    public String getToken()        { return token; }
    public void setToken(String t)  { this.token = t; }

    public String getUsername()     { return username; }
    public void setUsername(String u) { this.username = u; }

    public UUID getUuid()           { return uuid; }
    public void setUuid(UUID u)     { this.uuid = u; }

    public boolean isPersistent()            { return persistent; }
    public void setPersistent(boolean p)     { this.persistent = p; }

    public String getRefreshToken()           { return refreshToken; }
    public void setRefreshToken(String rt)    { this.refreshToken = rt; }
}
