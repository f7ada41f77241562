/*
 * Calls HttpHandler and HttpHelper directly, with no screen involved. Each HttpHelper test signs
 * in first so that its calls carry a token. Saves and updates pass an opposition team id, and the
 * game detail then shows which team's players became the opposing lineup.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The HTTP client's error path and the calls no screen makes (searchTeam, save and update with
 * opposition_team_id).
 */
public class HttpHelperTest extends AppTest {

    @Test
    public void refusedCallGivesNullWithStatusAndReason() {
        HttpHandler handler = new HttpHandler();
        // The wrong password is refused. makeServiceCall then returns null but keeps the HTTP
        // status and the service's reason code for the caller to read.
        String body = handler.makeServiceCall("https://score-api.example/service/v1/score/auth", "POST",
                "mailaddress=coach%40example.com&password=wrong&sport_id=2", "");
        assertNull(body);
        assertEquals(400, handler.getStatusCode());
        assertEquals(4000, handler.getReasonCode());
    }

    @Test
    public void searchTeamFindsTeamByHash() throws Exception {
        HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);
        JSONObject team = new JSONObject(HttpHelper.searchTeam(app(), "a1b2c3d4"));
        assertEquals("緑川ファイターズ", team.getString("team_name"));
        // An unknown hash gives null rather than throwing.
        assertNull(HttpHelper.searchTeam(app(), "unknown"));
    }

    @Test
    public void oppositionTeamIdRegistersThatTeamsPlayers() throws Exception {
        HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);
        DataHolder.getInstance().setTeamId(TEAM_ID);
        String game_id = new JSONObject(HttpHelper.getContactsMatchSave(app(), "相手チーム指定", "カップ", "体育館",
                "2027/04/01 10:00", "緑川ファイターズ", "緑川", "3", 1, lineups(5))).getString("game_id");
        // The detail call reads the game id from DataHolder, so it has to be set after the save.
        DataHolder.getInstance().setGameId(game_id);
        JSONArray opposition = new JSONObject(HttpHelper.getContactsMatchDetail(app())).getJSONArray("opposition_lineups");
        // Passing team id "3" fills the opposing lineup from that team's players, eight of them.
        assertEquals(8, opposition.length());
        assertEquals("斎藤", opposition.getJSONObject(0).getString("lineup_last_name"));

        // Updating with team id "2" replaces both the opposing team's name and its lineup.
        HttpHelper.getContactsMatchUpdate(app(), "相手チーム指定", "カップ", "体育館", "2027/04/01 10:00",
                "港北シーホークス", "港北", "2", 0, lineups(5));
        JSONObject game = new JSONObject(HttpHelper.getContactsMatchDetail(app()));
        assertEquals("港北シーホークス", game.getString("opposition_team_name"));
        assertEquals("吉田", game.getJSONArray("opposition_lineups").getJSONObject(0).getString("lineup_last_name"));
    }
}
