import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server (ghosts and high scores), on localhost only.
 * Start: java stubs/ScoreServer.java PORT
 *
 * Each request is the game's POST envelope (int 60006, UTF user, int device, int game, UTF
 * language, int request id) and a body. Request 2 uploads: int score, UTF table name, UTF data;
 * the reply is int rank (negative when refused) and UTF message. Request 3 downloads: UTF table
 * name, int rank (0 the best entry, -1 the user's rival: the entry just ahead of the user); the
 * reply is int count, int pick, int n and n entries (int rank, UTF label, UTF data). A table
 * named "" keeps the most cash first, the others the lowest time first; one entry per user.
 */
public class ScoreServer {
    static final class Entry {
        String user;
        int score;
        String data;
    }

    private final Map<String, List<Entry>> tables = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("score server on http://localhost:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        int code = 200;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            if (in.readInt() != 60006) {
                throw new IOException("not a game request");
            }
            String user = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            int requestId = in.readInt();
            out.writeInt(60006);
            out.writeUTF("");
            out.writeInt(requestId);
            if (requestId == 2) {
                upload(user, in.readInt(), in.readUTF(), in.readUTF(), out);
            } else if (requestId == 3) {
                download(user, in.readUTF(), in.readInt(), out);
            } else {
                code = 400;
            }
        } catch (IOException e) {
            code = 400;
        }
        byte[] body = code == 200 ? reply.toByteArray() : new byte[0];
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private synchronized void upload(String user, int score, String name, String data, DataOutputStream out)
            throws IOException {
        if (data.isEmpty()) {
            out.writeInt(-1);
            out.writeUTF("Nothing to upload.");
            return;
        }
        List<Entry> table = tables.computeIfAbsent(name, k -> new ArrayList<>());
        Entry entry = find(table, user);
        if (entry == null) {
            entry = new Entry();
            entry.user = user;
            entry.score = score;
            entry.data = data;
            table.add(entry);
        } else if (better(name, score, entry.score)) {
            entry.score = score;
            entry.data = data;
        }
        table.sort((a, b) -> better(name, a.score, b.score) ? -1 : better(name, b.score, a.score) ? 1 : 0);
        int rank = table.indexOf(entry) + 1;
        out.writeInt(rank);
        out.writeUTF("Rank " + rank + " of " + table.size() + ".");
    }

    private synchronized void download(String user, String name, int rank, DataOutputStream out)
            throws IOException {
        List<Entry> table = tables.getOrDefault(name, new ArrayList<>());
        int index = -1;
        if (!table.isEmpty()) {
            if (rank == 0) {
                index = 0;
            } else {
                Entry own = find(table, user);
                index = own == null ? table.size() - 1 : Math.max(0, table.indexOf(own) - 1);
            }
        }
        // count: the entries on the table for the best entry, the rival's rank + 1 for the rival
        out.writeInt(rank == 0 ? table.size() : index + 2);
        out.writeInt(1);
        out.writeInt(index < 0 ? 0 : 1);
        if (index >= 0) {
            Entry entry = table.get(index);
            out.writeInt(index + 1);
            out.writeUTF(entry.user);
            out.writeUTF(entry.data);
        }
    }

    private static boolean better(String name, int a, int b) {
        return name.isEmpty() ? a > b : a < b;
    }

    private static Entry find(List<Entry> table, String user) {
        for (Entry entry : table) {
            if (entry.user.equals(user)) {
                return entry;
            }
        }
        return null;
    }
}
