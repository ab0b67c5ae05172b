package com.jalvivex.launcher.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * An entry of {@code GET /api/clients}: what the build list shows, without the file list.
 * {@code indexHash} is the server's {@link ClientProfile#computeIndexHash()} for the build.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientSummary {

    private String id;
    private String name;
    private String version;
    private String modloader;
    private String modloaderVersion;
    private int javaVersion;
    private String description;
    private String bannerUrl;
    private List<String> banners;
    private String serverIp;
    /** Used when JSON omits the port; zero or negative values also read as 25565. */
    private int serverPort = 25565;
    private int fileCount;
    private long totalSize;
    private String indexHash;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getModloader() { return modloader; }
    public void setModloader(String modloader) { this.modloader = modloader; }

    public String getModloaderVersion() { return modloaderVersion; }
    public void setModloaderVersion(String v) { this.modloaderVersion = v; }

    public int getJavaVersion() { return javaVersion; }
    public void setJavaVersion(int javaVersion) { this.javaVersion = javaVersion; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getBannerUrl() { return bannerUrl; }
    public void setBannerUrl(String bannerUrl) { this.bannerUrl = bannerUrl; }

    public List<String> getBanners() { return banners; }
    public void setBanners(List<String> banners) { this.banners = banners; }

    public String getServerIp() { return serverIp; }
    public void setServerIp(String serverIp) { this.serverIp = serverIp; }

    public int getServerPort() { return serverPort > 0 ? serverPort : 25565; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }

    public int getFileCount() { return fileCount; }
    public void setFileCount(int fileCount) { this.fileCount = fileCount; }

    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }

    public String getIndexHash() { return indexHash; }
    public void setIndexHash(String indexHash) { this.indexHash = indexHash; }
}
