/*
 * Stand-in server for the hosts the launcher calls, login.live.com (sign-in service) and
 * updates.example (update and download server). stubs/hosts points both names at 127.0.0.1, and
 * this server answers them on 127.0.0.1:443 with the certificate in keystore.p12:
 *   GET  /oauth20_authorize.srf  sign-in form; "Sign in" with a name redirects to
 *        https://login.live.com/oauth20_desktop.srf?access_token=A&refresh_token=R, "Cancel" to
 *        ...oauth20_desktop.srf?error=access_denied, an empty name shows the form again
 *   POST /oauth20_token.srf      grant_type=refresh_token&refresh_token=R -> new token pair; the
 *        old pair is retired; an unknown R gets 400
 *   GET  /profile                "Authorization: Bearer A" -> {"id", "name"}; an unknown A gets 401
 *   anything else                the file under the www folder (first argument, default stubs/www)
 * Tokens live in memory only. A name always gets the same uuid.
 * Run from the project folder: java stubs/server/StubServer.java [www folder]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers sign-in with an HTML form that asks only for a player name and takes no password. It
 * then hands out random tokens kept in three in-memory maps, so a restart makes every earlier
 * token unknown. The real sign-in service checks account credentials instead.
 */
public class StubServer {
    private static final String REDIRECT = "https://login.live.com/oauth20_desktop.srf";
    private static final char[] PASSWORD = "standin".toCharArray();

    /** Access and refresh tokens, each mapped to the name they were given to. */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> accessOfRefresh = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static Path www;

    public static void main(String[] args) throws Exception {
        www = Path.of(args.length > 0 ? args[0] : "stubs/www").toAbsolutePath().normalize();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in server on https://127.0.0.1:443, files from " + www);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth20_authorize.srf")) {
                authorize(exchange);
            } else if (path.equals("/oauth20_token.srf") && exchange.getRequestMethod().equals("POST")) {
                refresh(exchange);
            } else if (path.equals("/profile")) {
                profile(exchange);
            } else {
                Path file = www.resolve(path.substring(1)).normalize();
                if (file.startsWith(www) && Files.isRegularFile(file)) {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String name = query.getOrDefault("name", "").trim();
        String action = query.getOrDefault("action", "");
        if (action.equals("cancel")) {
            redirect(exchange, REDIRECT + "?error=access_denied");
        } else if (action.equals("signin") && !name.isEmpty()) {
            String[] tokens = issue(name);
            redirect(exchange, REDIRECT + "?access_token=" + tokens[0] + "&refresh_token=" + tokens[1]);
        } else {
            String warning = action.equals("signin") ? "<p style=\"color:#c00\">Enter a player name.</p>" : "";
            String page = "<!DOCTYPE html><html><body style=\"font-family:sans-serif;padding:40px\">"
                    + "<h2>Sign in (stand-in)</h2>" + warning
                    + "<form method=\"get\" action=\"/oauth20_authorize.srf\">"
                    + "<p>Player name: <input name=\"name\" autofocus></p>"
                    + "<button name=\"action\" value=\"signin\">Sign in</button> "
                    + "<button name=\"action\" value=\"cancel\">Cancel</button>"
                    + "</form></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void refresh(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String refresh = form.getOrDefault("refresh_token", "");
        // Only grant_type and refresh_token are read here, and any client_id or other field is
        // ignored, whereas the real token endpoint also requires the client_id of a registered
        // application.
        String name = "refresh_token".equals(form.get("grant_type")) ? refreshTokens.remove(refresh) : null;
        if (name == null) {
            json(exchange, 400, "{\"error\": \"invalid_grant\"}");
            return;
        }
        accessTokens.remove(accessOfRefresh.remove(refresh));
        String[] tokens = issue(name);
        json(exchange, 200, "{\"access_token\": \"" + tokens[0] + "\", \"refresh_token\": \"" + tokens[1] + "\"}");
    }

    private static void profile(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String name = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (name == null) {
            json(exchange, 401, "{\"error\": \"invalid_token\"}");
            return;
        }
        String uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        json(exchange, 200, "{\"id\": \"" + uuid + "\", \"name\": \"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    /** Returns a new access and refresh token for the name. */
    private static String[] issue(String name) {
        String access = token();
        String refresh = token();
        accessTokens.put(access, name);
        refreshTokens.put(refresh, name);
        accessOfRefresh.put(refresh, access);
        return new String[] {access, refresh};
    }

    private static String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.HexFormat.of().formatHex(bytes);
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
