// Stand-in for the app's remote hosts (MovieBox, music, novels, sport streams, updates, football), for tests and the start command.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One in-process HTTP server on 127.0.0.1 that answers for every remote host the app names. The
 * app maps a base URL https://H/rest to {@code url()}/H/rest, so the first path segment is the
 * original host. Besides the hosts it serves its own files: /media/NAME (covers, subtitles, HLS,
 * trailers) and /stream/NAME?exp=..&amp;sig=.. (stream URLs handed out by the play routes; 403 once
 * expired or revoked). Data comes from JSON files in stubs/server/data under the working
 * directory, media from the "media" directory beside it.
 */
public final class StandInServer {
    private final HttpServer server;
    private final Tokens tokens = new Tokens();
    private final Path mediaDir;
    private final MovieRoutes movies;
    private final ExtraRoutes extras;
    private final FootballRoutes football;

    private StandInServer(int port) throws IOException {
        Path dataDir = Paths.get("stubs", "server", "data");
        mediaDir = dataDir.toAbsolutePath().resolveSibling("media");
        if (!Files.isDirectory(dataDir) || !Files.isDirectory(mediaDir)) {
            throw new IOException("stand-in data not found: " + dataDir.toAbsolutePath() + ", " + mediaDir);
        }
        movies = new MovieRoutes(dataDir, mediaDir, tokens);
        extras = new ExtraRoutes(dataDir, mediaDir);
        football = new FootballRoutes(dataDir, tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AtomicInteger n = new AtomicInteger();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::route);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:PORT". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Invalidates every bearer token, session cookie and stream URL handed out so far. */
    public void revokeTokens() {
        tokens.revokeAll();
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
        String rest = slash < 0 ? "/" : path.substring(slash);
        try {
            boolean handled;
            if (host.equals("media") || host.equals("stream")) {
                handled = media(ex, host.equals("stream"), rest.substring(1));
            } else {
                handled = movies.handle(ex, host, rest) || extras.handle(ex, host, rest)
                        || football.handle(ex, host, rest);
            }
            if (!handled) {
                throw Http.fail(404, "no route for " + path);
            }
        } catch (Http.Fail f) {
            if (f.envelope) {
                Http.json(ex, f.status, Http.obj("code", f.status, "message", f.getMessage(), "data", null));
            } else {
                Http.send(ex, f.status, "text/plain; charset=utf-8", f.getMessage() + "\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(ex, 500, "text/plain; charset=utf-8", "stand-in error: " + e + "\n");
        }
    }

    private boolean media(HttpExchange ex, boolean signed, String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw Http.failText(404, "no such file");
        }
        if (signed) {
            Map<String, String> q = Http.query(ex);
            if (!tokens.streamValid(name, q.get("exp"), q.get("sig"))) {
                throw Http.failText(403, "stream link expired or invalid");
            }
        }
        Http.file(ex, mediaDir.resolve(name), Http.contentType(name));
        return true;
    }
}
