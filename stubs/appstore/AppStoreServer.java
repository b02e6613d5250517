/*
 * Stand-in for the app-store server at https://appstore.example, which can't be had here. It serves
 * the three addresses that the app reads:
 *   /app/eldeza/api/header.php   the next trip after now from a trips file, as the feed's JSON
 *   /app/eldeza/api/version.php  the newest version of the app, as plain text
 *   /app/eldeza/api/download.php the APK of that version
 * Run: java stubs/appstore/AppStoreServer.java --port 8089 --trips stubs/trips.tsv [--version V --apk FILE]
 */
package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class AppStoreServer {
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    private AppStoreServer() {}

    /**
     * Serves on 127.0.0.1 at the given port (0 picks a free one). The trips file has one trip per
     * line, tab-separated: departure (ISO instant), destination, coach, seat, space type, seat
     * position, train number, id, choice number; lines starting with # are skipped. version and
     * apk may be null: version.php and download.php then answer 404.
     */
    public static HttpServer start(int port, Path trips, String version, Path apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/eldeza/api/header.php", ex ->
            reply(ex, 200, "application/json", header(trips, Instant.now()).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app/eldeza/api/version.php", ex -> {
            if (version == null) reply(ex, 404, "text/plain", new byte[0]);
            else reply(ex, 200, "text/plain", version.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app/eldeza/api/download.php", ex -> {
            String query = ex.getRequestURI().getQuery();
            if (apk == null || version == null || !("version=" + version).equals(query)) reply(ex, 404, "text/plain", new byte[0]);
            else reply(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
        });
        server.start();
        return server;
    }

    /** The JSON of the first trip that leaves after now, or a status "none" when none is left. */
    static String header(Path trips, Instant now) throws IOException {
        String[] next = null;
        Instant nextAt = null;
        for (String line : Files.readAllLines(trips, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            Instant at = Instant.parse(f[0]);
            if (at.isAfter(now) && (nextAt == null || at.isBefore(nextAt))) {
                next = f;
                nextAt = at;
            }
        }
        if (next == null) return "{\"status\":\"none\"}";
        ZonedDateTime local = nextAt.atZone(PARIS);
        String date = local.format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", Locale.FRANCE));
        return "{\"status\":\"ok\""
            + ",\"dateFr\":" + quote(Character.toUpperCase(date.charAt(0)) + date.substring(1))
            + ",\"timeFr\":" + quote(local.format(DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)))
            + ",\"departureDate\":" + quote(nextAt.toString())
            + ",\"destinationLabel\":" + quote(next[1])
            + ",\"coachNumber\":" + quote(next[2])
            + ",\"seatNumber\":" + quote(next[3])
            + ",\"spaceType\":" + quote(next[4])
            + ",\"seatPosition\":" + quote(next[5])
            + ",\"trainNumber\":" + quote(next[6])
            + ",\"id\":" + quote(next[7])
            + ",\"choiceNumber\":" + Integer.parseInt(next[8].trim())
            + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8089;
        Path trips = Path.of("stubs/trips.tsv");
        String version = null;
        Path apk = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--trips": trips = Path.of(args[i + 1]); break;
                case "--version": version = args[i + 1]; break;
                case "--apk": apk = Path.of(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        HttpServer server = start(port, trips, version, apk);
        System.out.println("App-store stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
