// Part of the stand-in of the score service, for tests and local runs (not the real service).
package scoreapi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory state of the stand-in: users, teams, games, tokens and score-input locks, seeded from a
 * JSON file. Not thread-safe by itself: the server calls it while holding the store's monitor.
 */
final class ScoreStore {

    /** An error answer: HTTP status plus the service's reasonCode. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int reason;

        ApiError(int status, int reason, String messageForDeveloper) {
            super(messageForDeveloper);
            this.status = status;
            this.reason = reason;
        }
    }

    private static final class User {
        int id;
        String mail, password;
        final List<Integer> teams = new ArrayList<>();
    }

    private static final class Team {
        int id;
        String name, abbr, hash, lastUpdate;
        JSONObject photo;
        JSONArray players;
    }

    private static final class Game {
        int id, teamId, threePt, status, progress, teamScore, oppScore;
        String name, date, cup, place, oppName, oppAbbr;
        boolean registered;
        List<JSONObject> lineups = new ArrayList<>(), oppLineups = new ArrayList<>();
        Integer lockedBy;
        /** On-court slots (positions 1..5 at index 0..4); null until first used, then kept. */
        JSONObject[] court, oppCourt;
    }

    private static final class Session {
        final int userId;
        final long expiresAt;

        Session(int userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private static final String[] REQUIRED = {"game_name", "cup_name", "place_name", "game_date",
            "opposition_team_name", "opposition_team_abbr"};

    final String latestVersion;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Team> teams = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();   // access token -> session
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> access token
    private final SecureRandom random = new SecureRandom();
    private int nextGameId = 1, nextLineupId = 1;

    ScoreStore(File seed) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        latestVersion = root.optString("latest_version", "1.0.0");
        for (JSONObject o : objects(root.optJSONArray("users"))) {
            User u = new User();
            u.id = o.getInt("user_id");
            u.mail = o.getString("mailaddress");
            u.password = o.getString("password");
            JSONArray t = o.optJSONArray("teams");
            for (int i = 0; t != null && i < t.length(); i++) u.teams.add(t.getInt(i));
            users.put(u.id, u);
        }
        for (JSONObject o : objects(root.optJSONArray("teams"))) {
            Team t = new Team();
            t.id = o.getInt("team_id");
            t.name = o.getString("team_name");
            t.abbr = o.getString("team_abbr");
            t.hash = o.optString("team_hash", null);
            t.lastUpdate = o.optString("last_update_at", "2026-01-01 00:00:00");
            t.photo = o.optJSONObject("team_photo");
            t.players = o.optJSONArray("players") != null ? o.getJSONArray("players") : new JSONArray();
            teams.put(t.id, t);
        }
        for (JSONObject o : objects(root.optJSONArray("games"))) {
            Game g = new Game();
            g.id = o.getInt("game_id");
            g.teamId = o.getInt("team_id");
            g.name = o.getString("game_name");
            g.date = o.getString("game_date");
            g.cup = o.getString("cup_name");
            g.place = o.getString("place_name");
            g.oppName = o.getString("opposition_team_name");
            g.oppAbbr = o.optString("opposition_team_abbr");
            g.threePt = o.optInt("basketball_game_3pt", 1);
            g.status = o.optInt("game_status");
            g.teamScore = o.optInt("team_score");
            g.oppScore = o.optInt("opposition_team_score");
            g.lineups = objects(o.optJSONArray("lineups"));
            g.oppLineups = objects(o.optJSONArray("opposition_lineups"));
            g.registered = o.optInt("opposition_lineups_registered", g.oppLineups.isEmpty() ? 0 : 1) == 1;
            for (JSONObject l : g.lineups) nextLineupId = Math.max(nextLineupId, l.getInt("lineup_id") + 1);
            for (JSONObject l : g.oppLineups) nextLineupId = Math.max(nextLineupId, l.getInt("lineup_id") + 1);
            nextGameId = Math.max(nextGameId, g.id + 1);
            games.put(g.id, g);
        }
    }

    // ---- sign-in and tokens ----

    JSONObject signIn(String mail, String password) {
        for (User u : users.values()) {
            if (u.mail.equalsIgnoreCase(nz(mail).trim()) && u.password.equals(password)) return issue(u.id);
        }
        throw new ApiError(400, 4000, "unknown mailaddress or wrong password");
    }

    /** Exchanges a refresh token for a new pair; the old access and refresh tokens stop working. */
    JSONObject refresh(String refreshToken) {
        String oldAccess = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (oldAccess == null) throw new ApiError(403, 4030, "unknown refresh token");
        return issue(sessions.remove(oldAccess).userId);
    }

    private JSONObject issue(int userId) {
        long lifetime = Long.getLong("score.stub.tokenLifetime", 3600L);
        String access = token(), refresh = token();
        sessions.put(access, new Session(userId, System.currentTimeMillis() + lifetime * 1000L));
        refreshTokens.put(refresh, access);
        return obj("accessToken", access, "refreshToken", refresh);
    }

    private String token() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The user id for an Authorization header, or 403 4030. */
    int user(String authorization) {
        String h = nz(authorization).trim();
        Session s = h.regionMatches(true, 0, "Bearer ", 0, 7) ? sessions.get(h.substring(7).trim()) : null;
        if (s == null) throw new ApiError(403, 4030, "missing or unknown access token");
        if (System.currentTimeMillis() >= s.expiresAt) throw new ApiError(403, 4030, "access token expired");
        return s.userId;
    }

    // ---- teams and players ----

    JSONObject profileTeams(int userId) throws JSONException {
        JSONArray a = new JSONArray();
        for (int id : users.get(userId).teams) {
            Team t = teams.get(id);
            if (t != null) a.put(obj("team_id", t.id, "last_update_at", t.lastUpdate));
        }
        return obj("teams", a);
    }

    private Team team(int userId, String teamId) {
        Team t = teams.get(toInt(teamId));
        if (t == null) throw new ApiError(404, 40420, "no such team: " + teamId);
        if (!users.get(userId).teams.contains(t.id)) throw new ApiError(403, 40320, "not a member of team " + t.id);
        return t;
    }

    JSONObject teamDetail(int userId, String teamId) {
        Team t = team(userId, teamId);
        return obj("team_name", t.name, "team_abbr", t.abbr, "team_photo", t.photo);
    }

    JSONObject teamByHash(String hash) {
        for (Team t : teams.values()) {
            if (t.hash != null && t.hash.equals(hash)) return obj("team_id", t.id, "team_name", t.name, "team_abbr", t.abbr);
        }
        throw new ApiError(404, 40420, "no team with team_hash " + hash);
    }

    JSONObject players(int userId, String teamId) {
        return obj("players", team(userId, teamId).players);
    }

    // ---- games of a team ----

    private Game teamGame(int userId, String teamId, String gameId) {
        Team t = team(userId, teamId);
        Game g = games.get(toInt(gameId));
        if (g == null || g.teamId != t.id) throw new ApiError(404, 40421, "no such game of team " + t.id + ": " + gameId);
        return g;
    }

    JSONObject listGames(int userId, String teamId, boolean finished, String searchText) throws JSONException {
        Team t = team(userId, teamId);
        String q = nz(searchText).trim();
        List<Game> found = new ArrayList<>();
        for (Game g : games.values()) {
            if (g.teamId == t.id && (g.status == -1) == finished
                    && (q.isEmpty() || g.name.contains(q) || g.cup.contains(q) || g.oppName.contains(q))) found.add(g);
        }
        found.sort((a, b) -> a.date.equals(b.date) ? Integer.compare(a.id, b.id) : a.date.compareTo(b.date));
        JSONArray a = new JSONArray();
        for (Game g : found) {
            JSONObject o = obj("game_id", g.id, "game_name", g.name, "game_date", g.date, "cup_name", g.cup,
                    "place_name", g.place, "opposition_team_name", g.oppName, "chat_room_key", "score-game-" + g.id);
            if (finished) o.put("team_score", g.teamScore).put("opposition_team_score", g.oppScore);
            a.put(o);
        }
        return obj("games", a);
    }

    JSONObject gameDetail(int userId, String teamId, String gameId) {
        Game g = teamGame(userId, teamId, gameId);
        return obj("game_id", g.id, "game_name", g.name, "game_date", g.date, "cup_name", g.cup,
                "place_name", g.place, "opposition_team_name", g.oppName, "opposition_team_abbr", g.oppAbbr,
                "basketball_game_3pt", g.threePt, "game_status", g.status,
                "lineups", array(g.lineups), "opposition_lineups", array(g.oppLineups));
    }

    JSONObject createGame(int userId, String teamId, Map<String, String> p) throws JSONException {
        Game g = new Game();
        g.teamId = team(userId, teamId).id;
        apply(g, p);
        g.id = nextGameId++;
        games.put(g.id, g);
        return obj("game_id", g.id);
    }

    JSONObject updateGame(int userId, String teamId, String gameId, Map<String, String> p) throws JSONException {
        apply(teamGame(userId, teamId, gameId), p);
        return new JSONObject();
    }

    JSONObject deleteGames(int userId, String teamId, Map<String, String> p) {
        Team t = team(userId, teamId);
        for (Map<String, String> e : list(p, "games")) {
            Game g = games.get(toInt(e.get("game_id")));
            if (g != null && g.teamId == t.id) games.remove(g.id);
        }
        return new JSONObject();
    }

    /** Checks the form of a create or update, then replaces the game's fields and lineups. */
    private void apply(Game g, Map<String, String> p) throws JSONException {
        for (String k : REQUIRED) {
            if (nz(p.get(k)).trim().isEmpty()) throw new ApiError(400, 4000, k + " is required");
        }
        String pt = nz(p.get("basketball_game_3pt")).trim();
        if (!pt.equals("0") && !pt.equals("1")) throw new ApiError(400, 4000, "basketball_game_3pt must be 0 or 1");
        int starters = 5;
        if (p.containsKey("starters")) {
            Integer s = toInt(p.get("starters"));
            if (s == null || s < 0) throw new ApiError(400, 4000, "starters must be a number");
            starters = s;
        }
        List<Map<String, String>> own = list(p, "lineups"), opp = list(p, "opposition_lineups");
        if (own.size() < starters) {
            throw new ApiError(400, 40025, own.size() + " lineups are fewer than the " + starters + " starters");
        }
        Team oppTeam = opp.isEmpty() ? teams.get(toInt(p.get("opposition_team_id"))) : null;

        g.name = p.get("game_name").trim();
        g.cup = p.get("cup_name").trim();
        g.place = p.get("place_name").trim();
        g.date = normaliseDate(p.get("game_date").trim());
        g.oppName = p.get("opposition_team_name").trim();
        g.oppAbbr = p.get("opposition_team_abbr").trim();
        g.threePt = Integer.parseInt(pt);
        Set<Integer> used = new HashSet<>();
        g.lineups = lineups(own, ids(g.lineups), used);
        if (!opp.isEmpty()) {
            g.oppLineups = lineups(opp, ids(g.oppLineups), used);
        } else if (oppTeam != null) {
            List<Map<String, String>> fromTeam = new ArrayList<>();
            for (JSONObject pl : objects(oppTeam.players)) {
                Map<String, String> e = new HashMap<>();
                e.put("player_id", pl.optString("player_id"));
                e.put("lineup_last_name", pl.optString("last_name"));
                e.put("lineup_first_name", pl.optString("first_name"));
                e.put("lineup_uniform_number", pl.optString("uniform_number"));
                fromTeam.add(e);
            }
            g.oppLineups = lineups(fromTeam, Collections.<Integer>emptySet(), used);
        } else {
            g.oppLineups = new ArrayList<>();
        }
        g.registered = !opp.isEmpty() || oppTeam != null;
        g.court = g.oppCourt = null; // lineups replaced: back to "first five on court"
    }

    /** Lineup objects from form entries; a sent lineup_id is kept only when it is in keep and not yet used. */
    private List<JSONObject> lineups(List<Map<String, String>> entries, Set<Integer> keep, Set<Integer> used)
            throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Map<String, String> e : entries) {
            Integer id = toInt(e.get("lineup_id"));
            if (id == null || !keep.contains(id) || used.contains(id)) id = nextLineupId++;
            used.add(id);
            JSONObject l = obj("lineup_id", id, "player_id", toInt(e.get("player_id")),
                    "lineup_last_name", nz(e.get("lineup_last_name")), "lineup_first_name", nz(e.get("lineup_first_name")));
            out.add(l.put("lineup_uniform_number", numberOrText(e.get("lineup_uniform_number"))));
        }
        return out;
    }

    // ---- scoring one game ----

    private Game scoreGame(int userId, String gameId) {
        Game g = games.get(toInt(gameId));
        if (g == null) throw new ApiError(404, 40421, "no such game: " + gameId);
        if (!users.get(userId).teams.contains(g.teamId)) throw new ApiError(403, 40320, "not a member of team " + g.teamId);
        return g;
    }

    /** A state-changing scoring call is refused while another user holds the game's lock. */
    private Game writable(int userId, String gameId) {
        Game g = scoreGame(userId, gameId);
        if (g.lockedBy != null && g.lockedBy != userId) {
            throw new ApiError(403, 40371, "score input of game " + g.id + " is locked by another user");
        }
        return g;
    }

    JSONObject start(int userId, String gameId) {
        Game g = scoreGame(userId, gameId);
        if (g.status == -1) throw new ApiError(403, 40372, "game " + g.id + " is finished");
        writable(userId, gameId).lockedBy = userId;
        return new JSONObject();
    }

    JSONObject stop(int userId, String gameId) {
        Game g = scoreGame(userId, gameId);
        if (g.lockedBy != null && g.lockedBy == userId) g.lockedBy = null;
        return new JSONObject();
    }

    JSONObject logStop(int userId, String gameId) {
        scoreGame(userId, gameId);
        return new JSONObject();
    }

    JSONObject web(int userId, String gameId) {
        Game g = scoreGame(userId, gameId);
        return obj("game_status", g.status, "game_progress", g.progress,
                "lineups", onCourt(court(g, false)), "opposition_lineups", onCourt(court(g, true)),
                "opposition_lineups_registered", g.registered ? 1 : 0);
    }

    JSONObject members(int userId, String gameId, Map<String, String> p) {
        Game g = scoreGame(userId, gameId);
        boolean opp = isOpposition(p);
        JSONObject[] c = court(g, opp);
        JSONArray a = new JSONArray();
        for (JSONObject l : side(g, opp)) {
            if (slotOf(c, l.optInt("lineup_id")) < 0) a.put(l);
        }
        return obj("lineups", a);
    }

    /** PUT member: puts lineup in_lineup_id of that side on court at position (or at out_lineup_id's slot). */
    JSONObject substitute(int userId, String gameId, Map<String, String> p) {
        Game g = writable(userId, gameId);
        boolean opp = isOpposition(p);
        JSONObject[] c = court(g, opp);
        for (Map<String, String> e : list(p, "lineups")) {
            JSONObject in = null;
            for (JSONObject l : side(g, opp)) {
                if (Integer.valueOf(l.optInt("lineup_id")).equals(toInt(e.get("in_lineup_id")))) in = l;
            }
            Integer pos = toInt(e.get("position"));
            int slot = pos != null && pos >= 1 && pos <= 5 ? pos - 1 : slotOf(c, toInt(e.get("out_lineup_id")));
            if (in != null && slot >= 0) place(c, slot, in);
        }
        return new JSONObject();
    }

    /** POST member: sets the player at a position by uniform number (a new lineup for unregistered opposition). */
    JSONObject setNumbers(int userId, String gameId, Map<String, String> p) {
        Game g = writable(userId, gameId);
        boolean opp = isOpposition(p);
        JSONObject[] c = court(g, opp);
        for (Map<String, String> e : list(p, "lineups")) {
            Integer pos = toInt(e.get("position"));
            String number = nz(e.get("in_lineup_uniform_number")).trim();
            if (pos == null || pos < 1 || pos > 5 || number.isEmpty() || number.equals("null")) continue;
            Object n = numberOrText(number);
            if (opp && !g.registered) {
                if (c[pos - 1] == null || !String.valueOf(c[pos - 1].opt("lineup_uniform_number")).equals(String.valueOf(n))) {
                    c[pos - 1] = obj("lineup_id", nextLineupId++, "lineup_uniform_number", n);
                }
            } else {
                for (JSONObject l : side(g, opp)) {
                    if (String.valueOf(l.opt("lineup_uniform_number")).equals(String.valueOf(n))) {
                        place(c, pos - 1, l);
                        break;
                    }
                }
            }
        }
        return new JSONObject();
    }

    JSONObject gameStart(int userId, String gameId) {
        Game g = writable(userId, gameId);
        if (g.status == -1) throw new ApiError(403, 40372, "game " + g.id + " is finished");
        if (onCourt(court(g, false)).length() < 5) throw new ApiError(403, 40375, "fewer than five own players on court");
        if (onCourt(court(g, true)).length() < 5) throw new ApiError(403, 40376, "fewer than five opposing players on court");
        g.status = 1;
        g.progress = 1;
        return new JSONObject();
    }

    /** PUT gameprogress: type 2 starts a quarter (playing), type 3 finishes it (paused). */
    JSONObject gameProgress(int userId, String gameId, Map<String, String> p) {
        Game g = writable(userId, gameId);
        Integer type = toInt(p.get("type"));
        if (type == null || type != 2 && type != 3) throw new ApiError(400, 4000, "type must be 2 or 3");
        if (g.status != 1) throw new ApiError(403, 40373, "game " + g.id + " is not started");
        g.progress = type == 2 ? 1 : 0;
        return new JSONObject();
    }

    JSONObject gameSet(int userId, String gameId) {
        Game g = writable(userId, gameId);
        g.status = -1;
        g.progress = 0;
        g.lockedBy = null;
        return new JSONObject();
    }

    private static boolean isOpposition(Map<String, String> p) {
        Integer o = toInt(p.get("opposition"));
        return o != null && o == 1;
    }

    private static List<JSONObject> side(Game g, boolean opp) {
        return !opp ? g.lineups : g.registered ? g.oppLineups : Collections.<JSONObject>emptyList();
    }

    private static JSONObject[] court(Game g, boolean opp) {
        if (opp ? g.oppCourt == null : g.court == null) {
            JSONObject[] c = new JSONObject[5];
            List<JSONObject> s = side(g, opp);
            for (int i = 0; i < 5 && i < s.size(); i++) c[i] = s.get(i);
            if (opp) g.oppCourt = c; else g.court = c;
        }
        return opp ? g.oppCourt : g.court;
    }

    private static JSONArray onCourt(JSONObject[] c) {
        JSONArray a = new JSONArray();
        for (JSONObject l : c) if (l != null) a.put(l);
        return a;
    }

    private static int slotOf(JSONObject[] c, Integer lineupId) {
        for (int i = 0; lineupId != null && i < c.length; i++) {
            if (c[i] != null && c[i].optInt("lineup_id") == lineupId) return i;
        }
        return -1;
    }

    /** Puts l at slot; if l was on court elsewhere, the slot's former player takes its place (a swap). */
    private static void place(JSONObject[] c, int slot, JSONObject l) {
        int from = slotOf(c, l.optInt("lineup_id"));
        if (from == slot) return;
        if (from >= 0) c[from] = c[slot];
        c[slot] = l;
    }

    // ---- helpers ----

    /** Entries name[i][key]=value of a form, in index order. */
    static List<Map<String, String>> list(Map<String, String> p, String name) {
        Pattern key = Pattern.compile(Pattern.quote(name) + "\\[(\\d+)\\]\\[([^\\]]+)\\]");
        TreeMap<Integer, Map<String, String>> byIndex = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = key.matcher(e.getKey());
            if (m.matches()) {
                byIndex.computeIfAbsent(Integer.valueOf(m.group(1)), i -> new HashMap<>()).put(m.group(2), e.getValue());
            }
        }
        return new ArrayList<>(byIndex.values());
    }

    /** Builds an object from key/value pairs; a null value leaves the key out. */
    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    private static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) a.put(o);
        return a;
    }

    private static Set<Integer> ids(List<JSONObject> lineups) {
        Set<Integer> s = new HashSet<>();
        for (JSONObject l : lineups) s.add(l.optInt("lineup_id"));
        return s;
    }

    static Integer toInt(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object numberOrText(String s) {
        Integer n = toInt(s);
        return n != null ? (Object) n : nz(s);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** "2026/1/5 9:00" becomes "2026/01/05 09:00"; anything unparsable is kept as sent. */
    private static String normaliseDate(String s) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy/M/d H:mm");
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(in.parse(s));
        } catch (ParseException e) {
            return s;
        }
    }
}
