/*
 * Tests ServerPinger.ping against a hand-written status server on a loopback socket, and against a
 * closed port. The first test starts a virtual thread that accepts one connection, reads the
 * handshake and status request, sends a status packet reporting 7 of 50 players, then echoes the
 * ping packet back. The test then joins that thread before asserting.
 */
package com.jalvivex.launcher.common.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvivex.launcher.TestHttp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Server List Ping against a small status server on a plain socket. */
class ServerPingerTest {

    @Test
    void readsPlayersFromStatusServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The responder runs on its own thread because ping blocks until the server replies.
            Thread t = Thread.ofVirtual().start(() -> answerOnePing(server));
            ServerPinger.PingResult r = ServerPinger.ping("127.0.0.1", server.getLocalPort());
            t.join();
            assertTrue(r.online());
            assertEquals(7, r.playersOnline());
            assertEquals(50, r.playersMax());
            assertTrue(r.latencyMs() >= 0);
        }
    }

    @Test
    void closedPortIsOffline() throws Exception {
        ServerPinger.PingResult r = ServerPinger.ping("127.0.0.1", TestHttp.closedPort());
        assertFalse(r.online());
        // An offline result reports a latency of -1.
        assertEquals(-1, r.latencyMs());
    }

    /** Handshake and status request in, status JSON out, then the ping echoed back. */
    private static void answerOnePing(ServerSocket server) {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readNBytes(varInt(in)); // handshake
            in.readNBytes(varInt(in)); // status request
            byte[] json = "{\"version\":{\"name\":\"t\"},\"players\":{\"max\":50,\"online\":7}}"
                    .getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream status = new ByteArrayOutputStream();
            status.write(0x00);
            // Writing the length as one byte works only while the JSON stays under 128 bytes, so
            // that it forms a one-byte VarInt.
            status.write(json.length);
            status.write(json);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // The frame length is 1 id byte, plus 1 length byte, plus the JSON bytes.
            out.write(status.size());
            out.write(status.toByteArray());
            byte[] ping = in.readNBytes(varInt(in)); // id 0x01 + 8-byte payload
            // The ping packet goes back unchanged, with id 0x01 and the same payload, so the
            // pinger can match its own request.
            out.write(ping.length);
            out.write(ping);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /** The lengths used here stay below 128, so each VarInt is a single byte. */
    private static int varInt(InputStream in) throws IOException {
        return in.read();
    }
}
