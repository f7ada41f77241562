/*
 * Covers signing in from the start screen, choosing a team, and keeping the session alive. signIn
 * fills the form and presses login. Each test then checks which screen the app started or which
 * alert it showed. The token tests drive HttpHelper directly and watch the access token in the
 * login_data_prefer preferences, which the calls refresh or give up on.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in from the app's start, choosing the team, and staying signed in.
 */
public class MainActivityTest extends AppTest {

    /**
     * Each call builds a fresh start screen. click idles the main looper, so the sign-in request
     * and its callbacks have finished when this returns.
     */
    private static MainActivity signIn(String email, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.ed_email, email);
        type(main, R.id.ed_password, password);
        click(main, R.id.btn_login);
        return main;
    }

    @Test
    public void signInOpensHomeAndTheTeamChoice() {
        MainActivity main = signIn(COACH, COACH_PASSWORD);
        // A successful sign-in finishes the start screen before the home screen is opened.
        assertTrue(main.isFinishing());
        HomeMenuActivity home = next(HomeMenuActivity.class);

        // No team saved yet: the team choice opens by itself, for a result.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MathchChangeActivity.class.getName(), request.intent.getComponent().getClassName());
        // The team choice is opened by hand from the recorded intent. Clicking row 0 picks team 1.
        MathchChangeActivity change = Robolectric.buildActivity(MathchChangeActivity.class, request.intent).setup().get();
        clickRow((ListView) change.findViewById(R.id.list_view), 0);

        assertTrue(change.isFinishing());
        // The choice's result is handed back by hand, so the home screen's result handling runs
        // and updates the header and DataHolder.
        shadowOf(home).receiveResult(request.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("青葉ブルーウイングスBC", text(home, R.id.team_name));
        assertEquals(TEAM_ID, DataHolder.getInstance().getTeamId());
        assertEquals("青葉", DataHolder.getInstance().getTeamAbbr());
    }

    @Test
    public void badInputAndWrongPasswordStopAtTheirAlerts() {
        // The malformed address and the empty password each stop at their own alert, and no screen
        // is started.
        MainActivity main = signIn("coach@example", COACH_PASSWORD);
        assertEquals(main.getString(R.string.msg_invalid_email), dialogMessage());
        main = signIn(COACH, "");
        assertEquals(main.getString(R.string.msg_no_password), dialogMessage());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A well-formed but wrong password reaches the service and gets the failure alert. The
        // start screen stays open.
        main = signIn(COACH, "wrong");
        assertEquals(main.getString(R.string.msg_login_failed), dialogMessage());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(!main.isFinishing());
    }

    @Test
    public void teamChoiceLoadsTheProfileAndReturnsThePickedTeam() {
        HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);
        // Built without an intent, the choice loads the profile itself. idle delivers the result
        // to the list.
        MathchChangeActivity change = Robolectric.buildActivity(MathchChangeActivity.class).setup().get();
        idle();
        ListView list = change.findViewById(R.id.list_view);
        assertEquals(2, list.getCount());
        // The team photo was written under files/photo for the row.
        assertTrue(new File(app().getFilesDir(), "photo/1").exists());

        clickRow(list, 1);
        // Picking row 1 returns RESULT_OK with team 2's id, name and abbreviation as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        Intent data = shadowOf(change).getResultIntent();
        assertEquals(2, data.getIntExtra("team_id", -1));
        assertEquals("港北シーホークス", data.getStringExtra("team_name"));
        assertEquals("港北", data.getStringExtra("team_abbr"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallRetried() throws Exception {
        // The property shortens the token lifetime only for this sign-in. It is cleared in finally
        // so that later tests get ordinary tokens.
        System.setProperty("score.stub.tokenLifetime", "1");
        try {
            HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);
        } finally {
            System.clearProperty("score.stub.tokenLifetime");
        }
        SharedPreferences pref = app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        String expired = pref.getString("accessToken", "");
        // The 1500 ms sleep is meant to outlast that lifetime, so the next call starts with an
        // expired access token.
        Thread.sleep(1500);

        // The call still succeeds: the token was refreshed and the call retried. A new access
        // token is saved and no sign-in screen is started.
        assertNotNull(HttpHelper.getProfileTeam(app()));
        assertNotEquals(expired, pref.getString("accessToken", ""));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void refusedRefreshReturnsToSignIn() {
        // Both tokens are values the service does not accept. The refresh fails, the call returns
        // null, and the app starts the sign-in screen again.
        app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).edit()
                .putString("accessToken", "gone").putString("refreshToken", "gone").commit();
        assertNull(HttpHelper.getProfileTeam(app()));
        next(MainActivity.class);
    }
}
