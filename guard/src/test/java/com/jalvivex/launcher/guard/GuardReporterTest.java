package com.jalvivex.launcher.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** The guard's report: the one part of the guard that runs off Windows. */
class GuardReporterTest {

    @Test
    void postsFindingsWithBearerToken() throws Exception {
        AtomicReference<String> auth = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/guard/report", ex -> {
            auth.set(ex.getRequestHeaders().getFirst("Authorization"));
            body.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(body.get().contains("fail") ? 500 : 200, -1);
            ex.close();
        });
        server.start();
        String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/guard/report";
        try {
            new GuardReporter(endpoint, "tok", "aurora").send(Arrays.asList(
                    new GuardReporter.Finding("UNEXPECTED_MODULE_LOADED", "C:\\x\\\"evil\".dll"),
                    new GuardReporter.Finding("UNBACKED_THREAD_START", "line\nbreak")));

            assertEquals("Bearer tok", auth.get());
            assertEquals("{\"clientId\":\"aurora\",\"findings\":["
                    + "{\"type\":\"UNEXPECTED_MODULE_LOADED\",\"detail\":\"C:\\\\x\\\\\\\"evil\\\".dll\"},"
                    + "{\"type\":\"UNBACKED_THREAD_START\",\"detail\":\"line\\nbreak\"}]}", body.get());

            assertThrows(IOException.class, () -> new GuardReporter(endpoint, "tok", "aurora")
                    .send(Collections.singletonList(new GuardReporter.Finding("X", "fail"))));
        } finally {
            server.stop(0);
        }
    }
}
