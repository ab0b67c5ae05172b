/*
 * Opens a TCP socket to a Minecraft server, sends a handshake and a status request, reads back the
 * status JSON, then times a ping/pong exchange. Packets are framed by the VarInt and string codecs
 * at the bottom. Only the players online/max pair is taken from the JSON, by a small string scan.
 * Any failure along the way becomes an offline PingResult.
 */
package com.jalvivex.launcher.common.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Pings a Minecraft server using the Server List Ping protocol (SLP).
 * Returns online player count and max players without requiring RCON or plugins.
 */
public final class ServerPinger {

    /**
     * Applies both to connecting and, through setSoTimeout, to each blocking read, so a silent
     * server ends the ping after 4000 ms on whichever step stalls.
     */
    private static final int TIMEOUT_MS = 4000;

    public record PingResult(boolean online, int playersOnline, int playersMax, int latencyMs) {}

    /**
     * Pings the Minecraft server at host:port. Never throws — returns offline result on error.
     */
    public static PingResult ping(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);

            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

            // --- Handshake (ID 0x00) ---
            ByteArrayOutputStream handshakeBuf = new ByteArrayOutputStream();
            // The handshake body is built in its own buffer first because the frame must begin
            // with the body's VarInt byte length.
            DataOutputStream hw = new DataOutputStream(handshakeBuf);
            writeVarInt(hw, 0x00);           // packet ID
            writeVarInt(hw, 767);            // protocol version (1.21)
            writeString(hw, host);
            // writeShort sends the low 16 bits big-endian, so ports above 32767 still go out
            // correctly.
            hw.writeShort(port);
            writeVarInt(hw, 1);              // next state: status

            byte[] handshake = handshakeBuf.toByteArray();
            writeVarInt(out, handshake.length);
            out.write(handshake);

            // --- Status Request (ID 0x00, no payload) ---
            writeVarInt(out, 1); // packet length
            writeVarInt(out, 0); // packet ID
            out.flush();

            // --- Status Response ---
            readVarInt(in); // packet length (unused)
            // The response length prefix is read and discarded; the JSON is framed by the string's
            // own length prefix instead.
            int respId = readVarInt(in);
            if (respId != 0x00) {
                throw new IOException("Unexpected packet ID: 0x" + Integer.toHexString(respId));
            }

            String json = readString(in);

            // --- Ping / Pong ---
            long pingStart = System.currentTimeMillis();
            // Latency runs from just before the ping packet is built until the pong has been read,
            // so connect, handshake and status time are left out.
            ByteArrayOutputStream pingBuf = new ByteArrayOutputStream();
            DataOutputStream pw = new DataOutputStream(pingBuf);
            writeVarInt(pw, 1);          // packet ID
            pw.writeLong(pingStart);     // arbitrary payload

            byte[] pingPkt = pingBuf.toByteArray();
            writeVarInt(out, pingPkt.length);
            out.write(pingPkt);
            out.flush();

            readVarInt(in); // pong length
            int pongId = readVarInt(in);
            // A reply with another ID leaves its payload unread but still counts as online, since
            // the socket is closed right afterwards.
            if (pongId == 0x01) {
                in.skipBytes(8); // consume echoed long
            }

            int latency = (int) (System.currentTimeMillis() - pingStart);

            int[] players = parsePlayers(json);
            return new PingResult(true, players[0], players[1], latency);

        } catch (Exception e) {
            // A latencyMs of -1 marks the offline case, with both player counts at 0.
            return new PingResult(false, 0, 0, -1);
        }
    }

    // ---------------------------------------------------------------------
    // VarInt / String codecs (Minecraft protocol encoding)
    // ---------------------------------------------------------------------

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        // Writes 7 bits per byte, lowest group first, and sets the high bit on every byte but the
        // last; for example, 300 becomes 0xAC then 0x02. The unsigned shift makes a negative value
        // finish after five bytes instead of looping forever.
        while (true) {
            if ((value & ~0x7F) == 0) {
                out.write(value);
                return;
            }
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        int shift = 0;
        while (true) {
            int b = in.read();
            if (b == -1) throw new EOFException("Stream ended while reading VarInt");
            // Accumulates 7-bit groups from low to high. The shift check allows five bytes and
            // throws when a sixth is needed, which bounds the loop on malformed input.
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IOException("VarInt is too large");
            if ((b & 0x80) == 0) break;
        }
        return value;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        // Caps the declared length at 1 MiB so a bad prefix cannot force a huge allocation.
        // readNBytes returns fewer bytes at end of stream, and the next check turns that into an
        // error.
        if (length < 0 || length > 1_048_576) {
            throw new IOException("String length out of bounds: " + length);
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) throw new EOFException("Truncated string in response");
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------------
    // Minimal JSON field extraction (no dependency on Jackson)
    // Expected: {"players":{"online":N,"max":M}, ...}
    // ---------------------------------------------------------------------

    private static int[] parsePlayers(String json) {
        int online = 0, max = 0;
        try {
            int playersStart = json.indexOf("\"players\"");
            if (playersStart < 0) return new int[]{ 0, 0 };

            // Takes the text from the first '{' after the "players" key up to the next '}'; for
            // example, {"max":20,"online":3} gives online 3 and max 20.
            int blockStart = json.indexOf('{', playersStart);
            int blockEnd   = json.indexOf('}', blockStart);
            if (blockStart < 0 || blockEnd < 0) return new int[]{ 0, 0 };

            String block = json.substring(blockStart, blockEnd + 1);
            online = extractInt(block, "online");
            max    = extractInt(block, "max");
        } catch (Exception ignored) {
            // Return zeros on any parse error
        }
        // If extracting max throws, online keeps its value and max stays 0.
        return new int[]{ online, max };
    }

    private static int extractInt(String json, String key) {
        int idx = json.indexOf("\"" + key + "\"");
        if (idx < 0) return 0;
        int colon = json.indexOf(':', idx);
        if (colon < 0) return 0;
        int start = colon + 1;
        while (start < json.length() && json.charAt(start) == ' ') start++;
        // Only spaces are skipped before the number, and the scan collects digits and '-'. Text
        // such as a lone '-' makes parseInt throw, which parsePlayers catches.
        int end = start;
        while (end < json.length() && (Character.isDigit(json.charAt(end)) || json.charAt(end) == '-')) end++;
        if (start == end) return 0;
        return Integer.parseInt(json.substring(start, end));
    }
}
