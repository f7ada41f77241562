// Part of the stand-in of the score service, for tests and local runs (not the real service).
package scoreapi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import scoreapi.ScoreStore.ApiError;

/**
 * HTTPS front of the stand-in score service: parses form/query parameters, checks the bearer token and
 * routes each path (by regex) to {@link ScoreStore}.
 */
public final class ScoreApiServer {

    private interface Action {
        JSONObject run(Matcher path, Map<String, String> params, int userId) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final boolean open; // no access token needed
        final Action action;

        Route(String method, String path, boolean open, Action action) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.open = open;
            this.action = action;
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final ScoreStore store;
    private final HttpsServer server;
    private final ExecutorService executor;

    private ScoreApiServer(ScoreStore store, HttpsServer server, ExecutorService executor) {
        this.store = store;
        this.server = server;
        this.executor = executor;
        final ScoreStore s = store;
        final String v = "/service/v1", team = v + "/team/([^/]+)", game = team + "/game/([^/]+)", score = v + "/score/([^/]+)";
        route("POST", "/api/001/version\\.php", true, (m, p, u) -> ScoreStore.obj("version", s.latestVersion));
        route("POST", v + "/score/auth", true, (m, p, u) -> s.signIn(p.get("mailaddress"), p.get("password")));
        route("PUT", v + "/score/auth", true, (m, p, u) -> s.refresh(p.get("refreshToken")));
        route("GET", v + "/profile/team", false, (m, p, u) -> s.profileTeams(u));
        route("GET", v + "/team", false, (m, p, u) -> s.teamByHash(p.get("team_hash")));
        route("GET", team, false, (m, p, u) -> s.teamDetail(u, m.group(1)));
        route("GET", team + "/player", false, (m, p, u) -> s.players(u, m.group(1)));
        route("POST", team + "/game", false, (m, p, u) -> s.createGame(u, m.group(1), p));
        route("DELETE", team + "/game", false, (m, p, u) -> s.deleteGames(u, m.group(1), p));
        route("GET", team + "/game/schedule", false, (m, p, u) -> s.listGames(u, m.group(1), false, p.get("search_text")));
        route("GET", team + "/game/finished", false, (m, p, u) -> s.listGames(u, m.group(1), true, p.get("search_text")));
        route("GET", game, false, (m, p, u) -> s.gameDetail(u, m.group(1), m.group(2)));
        route("PUT", game, false, (m, p, u) -> s.updateGame(u, m.group(1), m.group(2), p));
        route("GET", game + "/copy", false, (m, p, u) -> s.gameDetail(u, m.group(1), m.group(2)));
        route("POST", score + "/start", false, (m, p, u) -> s.start(u, m.group(1)));
        route("POST", score + "/stop", false, (m, p, u) -> s.stop(u, m.group(1)));
        route("POST", score + "/log/stop", false, (m, p, u) -> s.logStop(u, m.group(1)));
        route("GET", score + "/web", false, (m, p, u) -> s.web(u, m.group(1)));
        route("GET", score + "/member", false, (m, p, u) -> s.members(u, m.group(1), p));
        route("PUT", score + "/member", false, (m, p, u) -> s.substitute(u, m.group(1), p));
        route("POST", score + "/member", false, (m, p, u) -> s.setNumbers(u, m.group(1), p));
        route("PUT", score + "/gamestart", false, (m, p, u) -> s.gameStart(u, m.group(1)));
        route("PUT", score + "/gameprogress", false, (m, p, u) -> s.gameProgress(u, m.group(1), p));
        route("PUT", score + "/gameset", false, (m, p, u) -> s.gameSet(u, m.group(1)));
    }

    private void route(String method, String path, boolean open, Action action) {
        routes.add(new Route(method, path, open, action));
    }

    /** Loads the PKCS12 keystore and the seed, and starts serving HTTPS on host:port. */
    public static ScoreApiServer start(String host, int port, File keystore, char[] password, File seed) throws Exception {
        ScoreStore store = new ScoreStore(seed);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        https.setExecutor(executor);
        ScoreApiServer server = new ScoreApiServer(store, https, executor);
        https.createContext("/", server::handle);
        https.start();
        return server;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        String keystore = System.getProperty("score.stub.keystore"), seed = System.getProperty("score.stub.seed");
        if (keystore == null || seed == null) {
            System.err.println("usage: java -Dscore.stub.keystore=KS.p12 -Dscore.stub.seed=seed.json "
                    + "[-Dscore.stub.password=changeit -Dscore.stub.host=127.0.0.1 -Dscore.stub.port=443] scoreapi.ScoreApiServer");
            System.exit(2);
        }
        String host = System.getProperty("score.stub.host", "127.0.0.1");
        int port = Integer.getInteger("score.stub.port", 443);
        start(host, port, new File(keystore), System.getProperty("score.stub.password", "changeit").toCharArray(), new File(seed));
        System.out.println("score-api stand-in listening on https://" + host + ":" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            body = dispatch(ex).toString();
        } catch (ApiError e) {
            status = e.status;
            body = ScoreStore.obj("reasonCode", e.reason, "messageForDeveloper", String.valueOf(e.getMessage())).toString();
        } catch (Exception e) {
            status = 500;
            body = ScoreStore.obj("reasonCode", 5000, "messageForDeveloper", "stand-in failure: " + e).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }

    private JSONObject dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String method = ex.getRequestMethod().toUpperCase();
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches()) continue;
            pathKnown = true;
            if (!r.method.equals(method)) continue;
            Map<String, String> params = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), params);
            form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            synchronized (store) {
                int user = r.open ? 0 : store.user(ex.getRequestHeaders().getFirst("Authorization"));
                return r.action.run(m, params, user);
            }
        }
        if (pathKnown) throw new ApiError(405, 4050, method + " is not supported on " + path);
        throw new ApiError(404, 4040, "no such API: " + path);
    }

    /** Adds the pairs of a form-encoded string (UTF-8; brackets may come unencoded) to params. */
    private static void form(String s, Map<String, String> params) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        try {
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, 4000, "malformed form data: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
