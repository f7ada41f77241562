/*
 * Checks the home screen and the screens its buttons open. Most tests start from home(), which
 * signs in as the coach and saves team 1. The click helpers check which screen was started and
 * open it, and background loads run in line, so each assertion sees finished requests.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The home screen with the saved team, and the screens of its buttons: players, help, operation
 * guide, other.
 */
public class HomeMenuActivityTest extends AppTest {

    @Test
    public void headerShowsTheSavedTeamCutPastTenCharacters() {
        home();
        assertEquals(TEAM_ID, DataHolder.getInstance().getTeamId());
        assertEquals("青葉", DataHolder.getInstance().getTeamAbbr());
        // Loading the home screen also writes the team photo to files/photo/<team id>.
        assertTrue(new File(app().getFilesDir(), "photo/1").exists());
        // Once the profile is loaded, the home screen shows the saved team's name, cut.
        HomeMenuActivity again = Robolectric.buildActivity(HomeMenuActivity.class).setup().get();
        // The 12-character team name is cut to its first 9 characters plus an ellipsis, 10 in all.
        assertEquals("青葉ブルーウイング…", text(again, R.id.team_name));
    }

    @Test
    public void oneTeamUserWithNoSavedTeamGetsItShownAndSaved() {
        // Signs in as the scorer without saving a team, so the home screen must settle the team
        // from the profile by itself.
        HttpHelper.getContactsAuth(app(), SCORER, SCORER_PASSWORD);
        HomeMenuActivity home = open(HomeMenuActivity.class, new Intent(app(), HomeMenuActivity.class));
        // The profile check settles on the only team: no team choice, the header shows it, and it is kept.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertEquals("青葉ブルーウイング…", text(home, R.id.team_name));
        SharedPreferences pref = app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // The team is kept under the same preference keys that home() writes by hand.
        assertEquals(TEAM_ID, pref.getInt("my_team_id", -1));
        assertEquals("青葉ブルーウイングスBC", pref.getString("my_team_name", null));
    }

    @Test
    public void playersShowTheTeamsPlayersWithNumbers() {
        PlayerListActivity players = click(home(), R.id.player, PlayerListActivity.class);
        ListView list = players.findViewById(R.id.list_view);
        // Team 1 has 10 players. The first row's name shows the last and first names joined by
        // PlayerListActivity.
        assertEquals(10, list.getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("4", ((android.widget.TextView) row.findViewById(R.id.lineup_uniform_number)).getText().toString());
        assertEquals("佐藤翔太", ((android.widget.TextView) row.findViewById(R.id.lineup_name)).getText().toString());
    }

    @Test
    public void helpAndOperationGuideLoadTheirPages() {
        HomeMenuActivity home = home();
        HelpActivity help = click(home, R.id.help, HelpActivity.class);
        // Both screens share HelpActivity's layout and WebView. OperateActivity only swaps in its
        // own URL.
        assertEquals(Const.URL_HELP, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        OperateActivity operate = click(home, R.id.operate, OperateActivity.class);
        assertEquals(Const.URL_HOW_TO, shadowOf((WebView) operate.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void otherShowsThisAndTheLatestVersion() {
        OtherActivity other = click(home(), R.id.other, OtherActivity.class);
        assertEquals(BuildConfig.VERSION_NAME, text(other, R.id.version));
        // The latest version is the value the service reports, which differs from the build's own
        // version name.
        assertEquals("1.2.0", text(other, R.id.latest_version));
    }
}
