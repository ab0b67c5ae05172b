package com.jalvivex.launcher.common.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the active server host from a comma-separated list of candidates.
 *
 * <p>We probe each candidate's launcher version endpoint with a short timeout
 * and use the first one that responds with HTTP 2xx. Order matters: list the
 * primary host first, then fallbacks.</p>
 */
public final class HostResolver {

    /** Default endpoint probed on each candidate. */
    public static final String DEFAULT_PROBE_PATH = "/api/launcher/version";

    private HostResolver() {}

    /** Splits a comma-separated list of hosts, normalizes, drops empties. */
    public static List<String> parseHosts(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String part : raw.split(",")) {
            String h = normalize(part);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /** Strips trailing slashes and whitespace; never adds a scheme. */
    public static String normalize(String url) {
        if (url == null) return "";
        String t = url.trim();
        while (t.endsWith("/")) t = t.substring(0, t.length() - 1);
        return t;
    }

    /**
     * Returns the first reachable candidate, where each candidate is a base URL
     * (scheme://host[:port]). Probes the endpoint with HTTP GET and a
     * {@code timeout} budget. A single candidate is returned without probing.
     *
     * @throws IOException if there are no candidates or every candidate is unreachable
     */
    public static String resolve(List<String> candidates, String probePath, Duration timeout)
            throws IOException {
        if (candidates.isEmpty()) throw new IOException("No server hosts configured");
        // An unreachable single host is not detected here; the error surfaces at first real use.
        if (candidates.size() == 1) return candidates.get(0);

        // The connect timeout and the per-request timeout both use the same budget.
        try (HttpClient http = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .version(HttpClient.Version.HTTP_1_1)
                .build()) {
            List<String> failures = new ArrayList<>();
            for (String base : candidates) {
                // Probes run one after another, so total wait grows with each unreachable host
                // before a live one. The base has no trailing slash, so probePath should start
                // with "/".
                if (probe(http, base + probePath, timeout)) return base;
                failures.add(base);
            }
            throw new IOException("No reachable server host among: " + String.join(", ", failures));
        }
    }

    private static boolean probe(HttpClient http, String url, Duration timeout) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .GET()
                    .timeout(timeout)
                    .build();
            // The body is discarded; only the status code counts.
            HttpResponse<Void> resp = http.send(req, HttpResponse.BodyHandlers.discarding());
            int code = resp.statusCode();
            // Redirects are not followed by default, so a 3xx response counts as a failure.
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        }
    }
}
