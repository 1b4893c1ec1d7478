/*
 * Stand-in for the chat server that the chat client (com.projectgoth.Roshan.ChatMIDlet) talks to.
 * It serves, over HTTP on this machine, what a folder holds:
 *   messages.txt          lines "secondsAgo|type|sender|body" (ages when the server starts)
 *   emoticons.txt         lines "name|aliases|description" (aliases separated by spaces)
 *   avatars/<sender>.png, emoticons/<name>.png
 * Answers: GET /messages (newest first, ages grown by the time the server has run), GET /emoticons,
 * GET /avatar/<sender>, GET /emoticon/<name> (404 when the file is missing).
 * Start: java standin.ChatServer FOLDER PORT
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChatServer {
    private final File folder;
    private final long started = System.currentTimeMillis();
    private final HttpServer server;

    public ChatServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.equals("/messages")) {
                body = messages().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/emoticons")) {
                body = lines("emoticons.txt", 3).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/avatar/") || path.startsWith("/emoticon/")) {
                String name = path.substring(path.indexOf('/', 1) + 1);
                File file = new File(folder, (path.startsWith("/avatar/") ? "avatars/" : "emoticons/") + name + ".png");
                if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
                    throw new IOException("no image " + path);
                }
                body = Files.readAllBytes(file.toPath());
                type = "image/png";
            } else {
                throw new IOException("unknown " + path);
            }
        } catch (IOException | RuntimeException e) {
            status = 404;
            body = (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(status + " " + path);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The messages newest first, each age grown by the seconds since the server started. */
    private String messages() throws IOException {
        long elapsed = (System.currentTimeMillis() - started) / 1000;
        TreeMap<Long, List<String>> byAge = new TreeMap<>();
        for (String line : lines("messages.txt", 4).split("\n")) {
            if (!line.isEmpty()) {
                int bar = line.indexOf('|');
                long age = Long.parseLong(line.substring(0, bar).trim()) + elapsed;
                byAge.computeIfAbsent(age, a -> new ArrayList<>()).add(age + line.substring(bar) + "\n");
            }
        }
        StringBuilder out = new StringBuilder();
        byAge.values().forEach(lines -> lines.forEach(out::append));
        return out.toString();
    }

    /** The file's non-blank lines, each checked to have at least fields '|'-separated fields. */
    private String lines(String name, int fields) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String line : Files.readAllLines(new File(folder, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (line.split("\\|", -1).length < fields) {
                throw new IOException(name + ": needs " + fields + " fields: " + line);
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java standin.ChatServer FOLDER PORT");
            System.exit(2);
        }
        ChatServer server = new ChatServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("chat stand-in on http://localhost:" + server.port() + "/ serving " + args[0]);
    }
}
