package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        assertTrue(new File(app().getFilesDir(), "photo/1").exists());
        // Once the profile is loaded, the home screen shows the saved team's name, cut.
        HomeMenuActivity again = Robolectric.buildActivity(HomeMenuActivity.class).setup().get();
        assertEquals("青葉ブルーウイング…", text(again, R.id.team_name));
    }

    @Test
    public void playersShowTheTeamsPlayersWithNumbers() {
        PlayerListActivity players = click(home(), R.id.player, PlayerListActivity.class);
        ListView list = players.findViewById(R.id.list_view);
        assertEquals(10, list.getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("4", ((android.widget.TextView) row.findViewById(R.id.lineup_uniform_number)).getText().toString());
        assertEquals("佐藤翔太", ((android.widget.TextView) row.findViewById(R.id.lineup_name)).getText().toString());
    }

    @Test
    public void helpAndOperationGuideLoadTheirPages() {
        HomeMenuActivity home = home();
        HelpActivity help = click(home, R.id.help, HelpActivity.class);
        assertEquals(Const.URL_HELP, shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        OperateActivity operate = click(home, R.id.operate, OperateActivity.class);
        assertEquals(Const.URL_HOW_TO, shadowOf((WebView) operate.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void otherShowsThisAndTheLatestVersion() {
        OtherActivity other = click(home(), R.id.other, OtherActivity.class);
        assertEquals(BuildConfig.VERSION_NAME, text(other, R.id.version));
        assertEquals("1.2.0", text(other, R.id.latest_version));
    }
}
