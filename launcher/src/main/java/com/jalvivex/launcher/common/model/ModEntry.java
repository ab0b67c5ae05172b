package com.jalvivex.launcher.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One file of a build: path relative to the build's folder, the server path it is downloaded
 * from, its SHA-256 hex and size in bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModEntry {

    private String name;
    private String path;
    private String url;
    private String hash;
    private long size;

    public ModEntry() {}

    public ModEntry(String name, String path, String url, String hash, long size) {
        this.name = name;
        this.path = path;
        this.url = url;
        this.hash = hash;
        this.size = size;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }

    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
}
