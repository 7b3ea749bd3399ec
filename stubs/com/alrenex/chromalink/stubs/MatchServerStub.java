/*
 * Keeps all rooms in two maps, by code and by socket, and changes them only inside the
 * synchronized onMessage and onClose, so those callbacks never interleave on that state; a quick
 * match parks the first seeker in a fresh room and seats the next seeker there while that first
 * socket is still open.
 */
package com.alrenex.chromalink.stubs;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's match server, which is not part of this project. It serves the online
 * page's socket under /v1/: rooms with eight-character codes, joining by code, a quick match that
 * pairs two seekers, lobby updates with both ready flags, the match start once both are ready,
 * frames and checksums relayed to the other side, and "stopped" to the other side when one leaves.
 * Tests run it in-process; main() runs it on the port of src/main/assets/online/config.json.
 */
public final class MatchServerStub extends WebSocketServer {
    public static final int PORT = 47613;
    private static final String CODE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<WebSocket, Room> roomOf = new HashMap<>();
    private Room seeking;
    private final java.util.concurrent.CountDownLatch listening = new java.util.concurrent.CountDownLatch(1);

    private static final class Room {
        final String code;
        final WebSocket[] seats = new WebSocket[2];
        final boolean[] ready = new boolean[2];
        boolean started;
        Room(String code) { this.code = code; }
        int players() { return (seats[0] != null ? 1 : 0) + (seats[1] != null ? 1 : 0); }
        int sideOf(WebSocket socket) { return seats[0] == socket ? 0 : 1; }
    }

    public MatchServerStub(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
    }

    /** Starts a server and waits until it listens. */
    public static MatchServerStub startOn(int port) throws InterruptedException {
        MatchServerStub server = new MatchServerStub(port);
        server.start();
        server.listening.await(10, java.util.concurrent.TimeUnit.SECONDS);
        return server;
    }

    public static void main(String[] args) {
        MatchServerStub server = new MatchServerStub(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        server.start();
        System.out.println("Match server stand-in on ws://localhost:" + server.getPort() + "/v1/");
    }

    @Override public void onStart() { listening.countDown(); }

    @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().startsWith("/v1/")) socket.close(1008, "Unknown path");
    }

    @Override public synchronized void onMessage(WebSocket socket, String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception e) {
            socket.close(1003, "Unreadable message");
            return;
        }
        Room room = roomOf.get(socket);
        switch (message.optString("t")) {
            case "create": seat(newRoom(), socket); break;
            case "join": {
                Room wanted = rooms.get(message.optString("code"));
                if (room != null) break;
                if (wanted == null) refuse(socket, "No room has that code. Check it and try again.");
                else if (wanted.players() == 2 || wanted.started) refuse(socket, "That room is full.");
                else seat(wanted, socket);
                break;
            }
            case "quickmatch":
                if (room != null) break;
                if (seeking == null || seeking.seats[0] == null || !seeking.seats[0].isOpen()) {
                    seeking = newRoom();
                    seeking.seats[0] = socket;
                    roomOf.put(socket, seeking);
                    send(socket, json("t", "status", "text", "Looking for another player\u2026"));
                } else {
                    Room paired = seeking;
                    seeking = null;
                    seat(paired, socket);
                }
                break;
            case "ready":
                if (room == null || room.started) break;
                room.ready[room.sideOf(socket)] = message.optBoolean("value");
                if (room.players() == 2 && room.ready[0] && room.ready[1]) {
                    room.started = true;
                    long seed = random.nextLong() & ((1L << 53) - 1);
                    for (int side = 0; side < 2; side++) {
                        send(room.seats[side], json("t", "match", "seed", Long.toString(seed),
                            "difficulty", 1, "side", side));
                    }
                } else {
                    lobby(room);
                }
                break;
            case "frame":
            case "checksum":
                if (room != null && room.started) {
                    WebSocket other = room.seats[1 - room.sideOf(socket)];
                    if (other != null) other.send(text);
                }
                break;
            case "leave": socket.close(1000, "Left"); break;
            default: socket.close(1003, "Unknown message");
        }
    }

    @Override public synchronized void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Room room = roomOf.remove(socket);
        if (room == null) return;
        int side = room.sideOf(socket);
        room.seats[side] = null;
        room.ready[0] = room.ready[1] = false;
        WebSocket other = room.seats[1 - side];
        if (other == null) {
            rooms.remove(room.code);
        } else if (room.started) {
            send(other, json("t", "stopped", "reason", "The other player left the match."));
        } else {
            lobby(room);
        }
    }

    @Override public void onError(WebSocket socket, Exception error) {}

    private Room newRoom() {
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 8; i++) letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            code = letters.toString();
        } while (rooms.containsKey(code));
        Room room = new Room(code);
        rooms.put(code, room);
        return room;
    }

    private void seat(Room room, WebSocket socket) {
        room.seats[room.seats[0] == null ? 0 : 1] = socket;
        roomOf.put(socket, room);
        lobby(room);
    }

    /** Each side hears the lobby with its own side number. */
    private void lobby(Room room) {
        for (int side = 0; side < 2; side++) {
            if (room.seats[side] == null) continue;
            send(room.seats[side], json("t", "lobby", "code", room.code, "side", side,
                "players", room.players(), "ready", new JSONArray().put(room.ready[0]).put(room.ready[1])));
        }
    }

    private static void refuse(WebSocket socket, String text) {
        send(socket, json("t", "status", "text", text, "final", true));
    }

    private static JSONObject json(Object... pairs) {
        JSONObject message = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return message;
    }

    private static void send(WebSocket socket, JSONObject message) {
        if (socket.isOpen()) socket.send(message.toString());
    }
}
