package com.jalvivex.launcher.stub.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for a Minecraft game server: it answers only the Server List Ping (handshake,
 * status request with a status JSON, ping echoed back), which is all the launcher asks of it.
 * Players online and max come from the launch server stand-in's settings.
 */
final class GameServer {

    private final ServerSocket socket;
    private final String versionName;
    private final int online;
    private final int max;

    GameServer(int port, String versionName, int online, int max) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.versionName = versionName;
        this.online = online;
        this.max = max;
    }

    int port() {
        return socket.getLocalPort();
    }

    void start() {
        Thread.ofVirtual().start(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread.ofVirtual().start(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** One connection: packets are [VarInt length][VarInt id][payload]. */
    private void serve(Socket client) {
        try (client) {
            client.setSoTimeout(5000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] packet = new DataInputStream(in).readNBytes(readVarInt(in));
                ByteArrayInputStream body = new ByteArrayInputStream(packet);
                int id = readVarInt(body);
                if (id == 0x00 && packet.length == 1) {
                    // Status request: answer with the status JSON.
                    String json = "{\"version\":{\"name\":\"" + versionName + "\",\"protocol\":767},"
                            + "\"players\":{\"max\":" + max + ",\"online\":" + online + "},"
                            + "\"description\":{\"text\":\"Stand-in game server\"}}";
                    ByteArrayOutputStream resp = new ByteArrayOutputStream();
                    writeVarInt(resp, 0x00);
                    byte[] text = json.getBytes(StandardCharsets.UTF_8);
                    writeVarInt(resp, text.length);
                    resp.write(text);
                    send(out, resp.toByteArray());
                } else if (id == 0x01) {
                    // Ping: echo its 8-byte payload back, then the exchange is over.
                    ByteArrayOutputStream resp = new ByteArrayOutputStream();
                    writeVarInt(resp, 0x01);
                    new DataOutputStream(resp).writeLong(new DataInputStream(body).readLong());
                    send(out, resp.toByteArray());
                    return;
                }
                // Anything else (the handshake) needs no answer.
            }
        } catch (IOException ignored) {
            // The client hung up or timed out.
        }
    }

    private static void send(OutputStream out, byte[] packet) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        writeVarInt(framed, packet.length);
        framed.write(packet);
        out.write(framed.toByteArray());
        out.flush();
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new EOFException();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
