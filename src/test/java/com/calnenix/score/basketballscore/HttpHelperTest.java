package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        assertNull(HttpHelper.searchTeam(app(), "unknown"));
    }
}
