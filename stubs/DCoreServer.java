/*
 * Stand-in for the DCore server, which can't be had here: a small working replacement that
 * DCoreService logs in to, polls and logs out of, on loopback only. Run it as
 *
 *   java stubs/DCoreServer.java PORT ACCOUNT:PASSWORD...
 *
 * It reads the form bodies that RequestUtility sends (key=value pairs joined by &, form-encoded)
 * and prints one line for each request it handles. The operator's calls /send, /sign and /kick
 * take the same form, for example:
 *
 *   curl -d 'Account=alice&Title=Hi&Text=Hello&Param={"id":7}' http://localhost:PORT/send
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

public class DCoreServer {
    private final Map<String, String> passwords = new HashMap<>();
    // Sessions by their DrmToken.
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Consumer<String> out;
    private final HttpServer http;

    private static class Session {
        final String account;
        String signature;
        final List<String> notifications = new ArrayList<>();

        Session(String account, String signature) {
            this.account = account;
            this.signature = signature;
        }
    }

    /** Starts serving on the loopback port (0 picks a free one); out takes each request's line. */
    public DCoreServer(int port, List<String> accounts, Consumer<String> out) throws IOException {
        for (String pair : accounts) {
            int colon = pair.indexOf(':');
            passwords.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        DCoreServer server = new DCoreServer(Integer.parseInt(args[0]),
                Arrays.asList(args).subList(1, args.length), System.out::println);
        System.out.println("DCore server on " + server.url());
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String body;
        switch (path) {
            case "/login":
                String account = form.get("Account");
                if (passwords.containsKey(account) && passwords.get(account).equals(form.get("Password"))) {
                    String token = newKey();
                    Session session = new Session(account, newKey());
                    sessions.put(token, session);
                    body = "{\"Code\":0,\"Account\":" + quote(account) + ",\"DrmToken\":" + quote(token)
                            + ",\"Signature\":" + quote(session.signature) + "}";
                } else {
                    code = 401;
                    body = "Wrong account or password";
                }
                break;
            case "/poll":
                Session session = sessions.get(form.get("Token"));
                if (session != null) {
                    body = "{\"Signature\":" + quote(session.signature) + ",\"Notifications\":["
                            + String.join(",", session.notifications) + "]}";
                    session.notifications.clear();
                } else {
                    code = 401;
                    body = "Session closed";
                }
                break;
            case "/logout":
                sessions.remove(form.get("Token"));
                body = "Logout";
                break;
            case "/log":
                body = "Logged";
                break;
            case "/send":
                String notification = "{\"Title\":" + quote(form.get("Title")) + ",\"Text\":" + quote(form.get("Text"))
                        + ",\"Param\":" + form.getOrDefault("Param", "{}") + "}";
                body = sessionsOf(form.get("Account"), found -> found.notifications.add(notification));
                break;
            case "/sign":
                String signature = newKey();
                body = sessionsOf(form.get("Account"), found -> found.signature = signature);
                break;
            case "/kick":
                int before = sessions.size();
                sessions.values().removeIf(found -> found.account.equals(form.get("Account")));
                body = (before - sessions.size()) + " sessions";
                break;
            default:
                code = 404;
                body = "Not found";
        }
        form.replace("Password", "***");
        out.accept(path + " " + form + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    /** Applies change to every session of the account and tells how many there were. */
    private String sessionsOf(String account, Consumer<Session> change) {
        int count = 0;
        for (Session session : sessions.values()) {
            if (session.account.equals(account)) {
                change.accept(session);
                count++;
            }
        }
        return count + " sessions";
    }

    private String newKey() {
        return String.format("%016x", random.nextLong());
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
