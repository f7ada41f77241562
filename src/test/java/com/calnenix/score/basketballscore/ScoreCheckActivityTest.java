/*
 * The tests drive the score sheet and the running-score screens through Robolectric. They read
 * each WebView's last loaded URL and hand links straight to its WebViewClient in place of taps
 * inside the page. scoreSheet enters from the home screen's score list. follow turns a link into a
 * screen change before the caller fetches the next activity. closeRightAfterPageFinished replays a
 * finished load, closes the screen and then lets main-looper time pass. The first test checks the
 * URL each screen builds along the path. The second has no assertions and passes when none of the
 * closings throws once the delayed work comes due.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;

/**
 * The score sheet of a finished game and its running score, with the running score's action links
 * to the edit and insert screens.
 */
public class ScoreCheckActivityTest extends AppTest {

    /**
     * Reads what the shadow WebView recorded for the latest loadUrl call, so it shows the URL the
     * activity asked for, not anything the page navigated to by itself.
     */
    private static String url(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Follows a link of the page as the WebView would; true when the screen took it over. */
    private static boolean follow(Activity activity, String link) {
        WebView webView = activity.findViewById(R.id.webview);
        // The client's shouldOverrideUrlLoading is called directly, as the WebView would call it
        // for a tapped link; true means the activity handled the link itself, here by starting
        // another screen.
        boolean taken = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        // Idles before returning so that a screen started by the handler exists by the time the
        // caller asks for it.
        idle();
        return taken;
    }

    /** Opens the score sheet of the finished game 秋季大会 1回戦 from the home screen's score list. */
    private static ScoreCheckActivity scoreSheet() {
        ScoreListActivity list = click(home(), R.id.score, ScoreListActivity.class);
        ListView scores = list.findViewById(R.id.score_list_itemlist);
        clickRow(scores, row(scores, "game_name", "秋季大会 1回戦"));
        ScoreCheckActivity check = next(ScoreCheckActivity.class);
        return check;
    }

    /** The page finishes loading and the screen closes before its delayed reveal runs. */
    private static void closeRightAfterPageFinished(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // onPageFinished is called by hand because the shadow WebView only records loadUrl calls
        // and never reports a finished page, so the screen's post-load work would not start
        // otherwise.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url(activity));
        close(activity);
        // Lets 300 ms of main-looper time pass after the close, so a reveal that onPageFinished
        // posted with a delay up to that length runs against the already closed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void scoreSheetRunningScoreAndItsActionLinks() {
        ScoreCheckActivity check = scoreSheet();
        // The token comes from the login preferences, so the expected URLs carry whatever token
        // the signed-in test session holds.
        String token = app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).getString("accessToken", "");
        // The finished game opened here is game 201 of team 1, and those ids reach the score
        // sheet's URL together with the token.
        assertEquals("https://scorebook.example/service/webview/score/index.php?team_id=1&game_id=201&access_token=" + token, url(check));

        RunningActivity running = click(check, R.id.running_btn, RunningActivity.class);
        String page = "https://score.example/service/webview/score/running.php?game_id=201&access_token=" + token;
        // The running page first opens with an empty anchor; after the editor returns it carries
        // the editor's anchor, as checked at the end.
        assertEquals(page + "&anchor=", url(running));
        // The help button is only checked to start OperateActivity; the running screen stays the
        // one whose links are followed next.
        click(running, R.id.help, OperateActivity.class);

        // An insert_before link becomes the add action with insert_position=0 and an insert_after
        // link becomes insert_position=1, both keeping game_log_id and quarter from the link.
        assertTrue(follow(running, page + "&action=insert_before&game_log_id=7&quarter=2"));
        assertTrue(url(next(RunningInsertBeforeActivity.class)).contains("action=add&game_id=201&game_log_id=7&quarter=2&insert_position=0"));
        assertTrue(follow(running, page + "&action=insert_after&game_log_id=7&quarter=2"));
        assertTrue(url(next(RunningInsertAfterActivity.class)).contains("action=add&game_id=201&game_log_id=7&quarter=2&insert_position=1"));

        assertTrue(follow(running, page + "&action=edit&game_log_id=7&quarter=2"));
        RunningEditActivity edit = next(RunningEditActivity.class);
        // The edit link is rebuilt on score_edit.html with action=edit, and it also carries
        // insert_position=1 although the link had no position.
        assertEquals("https://score.example/service/webview/score/score_edit.html?action=edit&game_id=201&game_log_id=7"
                + "&quarter=2&insert_position=1&access_token=" + token, url(edit));
        // The editor's back link closes the editor and hands its anchor log7 back to the running
        // screen.
        assertTrue(follow(edit, "https://score.example/service/webview/score/score_edit.html?action=back&anchor=log7"));
        assertTrue(edit.isFinishing());

        back(running);
        // Returning reloads the running page with the anchor the editor gave, in place of the
        // empty one it opened with.
        assertEquals(page + "&anchor=log7", url(running));
    }

    @Test
    public void screensClosedRightAfterTheirPageLoadsStayClosed() {
        ScoreCheckActivity check = scoreSheet();
        RunningActivity running = click(check, R.id.running_btn, RunningActivity.class);
        String page = url(running);
        // The URL read here already ends in &anchor=, so the action parameters are appended after
        // it; follow's result is not checked in this test.
        follow(running, page + "&action=insert_before&game_log_id=7&quarter=2");
        closeRightAfterPageFinished(next(RunningInsertBeforeActivity.class));
        follow(running, page + "&action=insert_after&game_log_id=7&quarter=2");
        closeRightAfterPageFinished(next(RunningInsertAfterActivity.class));
        follow(running, page + "&action=edit&game_log_id=7&quarter=2");
        closeRightAfterPageFinished(next(RunningEditActivity.class));
        // The score sheet itself is closed last in the same way, after every screen it led to.
        closeRightAfterPageFinished(check);
    }
}
