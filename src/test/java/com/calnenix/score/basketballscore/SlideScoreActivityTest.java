/*
 * The tests reach the scoring screen through the scheduled list and a game's detail screen. They
 * check both the widgets and the game's state through direct HttpHelper calls. getContactsAuth
 * switches between the scorer and coach accounts, so a lock taken by one user can be checked from
 * the other. keypad types a number into a slot of the opposing tab. onCourt reads one side's
 * lineup array from the game's web data. Several tests delete a game under an open screen, so its
 * next request fails, and then check that the buttons still work.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Scoring a game live: the input lock, starting and ending the match and its quarters, and
 * substituting players of both teams.
 */
public class SlideScoreActivityTest extends AppTest {

    /** Opens the scoring screen of a game from the scheduled list and the game's detail. */
    private static SlideScoreActivity scoring(HomeMenuActivity home, String gameName) {
        MatchListActivity list = click(home, R.id.register, MatchListActivity.class);
        clickRow(games(list), row(games(list), "game_name", gameName));
        MatchDetailActivity detail = next(MatchDetailActivity.class);
        return click(detail, R.id.score_input_btn, SlideScoreActivity.class);
    }

    private static JSONArray onCourt(String game_id, String side) throws Exception {
        // Parses the game's web data and returns one side's array: the tests pass lineups for
        // their own team and opposition_lineups for the opponent.
        return new JSONObject(HttpHelper.getContactsWeb(app(), game_id)).getJSONArray(side);
    }

    /** Types a number on the keypad dialog of a slot and presses OK. */
    private static Dialog keypad(TabTwoActivity tab, int slotButton, String number) {
        click(tab, slotButton);
        Dialog keypad = dialog();
        for (char digit : number.toCharArray()) {
            // Each digit is turned into the keypad button id num0 to num9 by name at run time; a
            // character with no such id finds no view, and the click fails.
            keypad.findViewById(tab.getResources().getIdentifier("num" + digit, "id", tab.getPackageName())).performClick();
        }
        // OK is pressed after the digits and the looper is idled; the dialog is returned so a
        // caller can check it stayed open after a refused number.
        keypad.findViewById(R.id.modal_ok).performClick();
        idle();
        return keypad;
    }

    @Test
    public void scoringTakesTheLockAndLeavingReleasesIt() throws Exception {
        HomeMenuActivity home = home();
        String game_id = saveGame("ロックテスト", 5);
        SlideScoreActivity slide = scoring(home, "ロックテスト");
        assertEquals("試合開始", text(slide, R.id.match_btn));
        assertTrue(slide.findViewById(R.id.match_btn).isEnabled());

        // The start attempt is made as the scorer, so the lock the coach's open screen holds is
        // seen from another user; the account goes back to the coach before that screen is used
        // again.
        HttpHelper.getContactsAuth(app(), SCORER, SCORER_PASSWORD);
        assertEquals("40371", HttpHelper.getContactsStart(app(), game_id));
        HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);

        // Leaving mid-input asks for confirmation; confirming finishes the screen and frees the
        // lock, so the scorer's next start gets an empty object back.
        click(slide, R.id.tv_modoru);
        assertEquals("入力途中です、本当に戻ってもよいですか？", dialogMessage());
        pressYes();
        assertTrue(slide.isFinishing());
        HttpHelper.getContactsAuth(app(), SCORER, SCORER_PASSWORD);
        assertEquals("{}", HttpHelper.getContactsStart(app(), game_id));
    }

    @Test
    public void anotherUsersLockClosesTheScreen() throws Exception {
        HomeMenuActivity home = home();
        String game_id = saveGame("他ユーザー入力中", 5);
        // The scorer starts the game first, so the coach's scoring screen finds the lock taken,
        // shows a toast and closes as it opens.
        HttpHelper.getContactsAuth(app(), SCORER, SCORER_PASSWORD);
        HttpHelper.getContactsStart(app(), game_id);
        HttpHelper.getContactsAuth(app(), COACH, COACH_PASSWORD);

        SlideScoreActivity slide = scoring(home, "他ユーザー入力中");
        assertEquals("他のユーザが入力中です", ShadowToast.getTextOfLatestToast());
        assertTrue(slide.isFinishing());
    }

    @Test
    public void matchStartIsRefusedWithoutFiveOpposingPlayers() throws Exception {
        HomeMenuActivity home = home();
        saveGame("相手未登録", 5);
        SlideScoreActivity slide = scoring(home, "相手未登録");
        // Without an opposing lineup, the start is confirmed in the dialog and then refused by a
        // toast, and the screen closes instead of staying before the start.
        click(slide, R.id.match_btn);
        assertEquals("試合開始しますか？", dialogMessage());
        pressYes();
        assertEquals("対戦チームの出場選手を5人設定してください。", ShadowToast.getTextOfLatestToast());
        assertTrue(slide.isFinishing());
    }

    @Test
    public void keypadFiveThenMatchAndQuartersToTheEnd() throws Exception {
        HomeMenuActivity home = home();
        String game_id = saveGame("試合進行テスト", 5);
        SlideScoreActivity slide = scoring(home, "試合進行テスト");

        // The opposition button is labelled with the saved game's opponent name and opens the tab
        // for the opposing lineup.
        SubstituteActivity substitute = click(slide, R.id.substitute_player, SubstituteActivity.class);
        assertEquals("テスト", ((Button) substitute.findViewById(R.id.opp_team_btn)).getText().toString());
        TabTwoActivity tab = click(substitute, R.id.opp_team_btn, TabTwoActivity.class);
        // Slot 1 shows the typed number once OK is pressed.
        keypad(tab, R.id.sustitute_number1, "11");
        assertEquals("11", text(tab, R.id.back_num1));
        // The same number again is refused, and the keypad stays open with its input cleared.
        Dialog keypad = keypad(tab, R.id.sustitute_number2, "11");
        assertEquals(tab.getString(R.string.msg_back_number_identical), dialogMessage());
        assertTrue(keypad.isShowing());
        assertEquals("-", text(tab, R.id.back_num2));
        // The keypad is dismissed by hand because it stayed open after the refusal.
        keypad.dismiss();
        keypad(tab, R.id.sustitute_number2, "12");
        keypad(tab, R.id.sustitute_number3, "13");
        keypad(tab, R.id.sustitute_number4, "14");
        keypad(tab, R.id.sustitute_number5, "15");
        // Saving closes the tab, and the game then holds five opposing players, which the match
        // start below needs.
        click(tab, R.id.tab_save_btn);
        assertTrue(tab.isFinishing());
        assertEquals(5, onCourt(game_id, "opposition_lineups").length());

        back(slide);
        click(slide, R.id.match_btn);
        pressYes();
        // Once the match has started, both buttons switch to their ending actions.
        assertEquals("試合終了", text(slide, R.id.match_btn));
        assertEquals("クォーター終了", text(slide, R.id.quater_btn));

        // Each quarter change asks for confirmation first, and the button label flips after yes.
        click(slide, R.id.quater_btn);
        assertEquals("クォーターを終了しますか？", dialogMessage());
        pressYes();
        assertEquals("クォーター開始", text(slide, R.id.quater_btn));
        // Ending the first quarter leaves game_progress at 0, and only starting the next one moves
        // it to 1.
        assertEquals(0, new JSONObject(HttpHelper.getContactsWeb(app(), game_id)).getInt("game_progress"));
        click(slide, R.id.quater_btn);
        assertEquals("クォーターを開始しますか？", dialogMessage());
        pressYes();
        assertEquals("クォーター終了", text(slide, R.id.quater_btn));
        assertEquals(1, new JSONObject(HttpHelper.getContactsWeb(app(), game_id)).getInt("game_progress"));

        click(slide, R.id.match_btn);
        assertEquals("本当に試合終了しますか？", dialogMessage());
        pressYes();
        assertTrue(slide.isFinishing());
        // Ending the match moves the game from the scheduled search results to the finished ones,
        // checked by its id in each list's reply.
        assertTrue(HttpHelper.getContactsScoreList(app(), TEAM_ID, "試合進行テスト").contains(game_id));
        assertFalse(HttpHelper.getContactsMatchList(app(), TEAM_ID, "試合進行テスト").contains(game_id));
    }

    @Test
    public void failedMatchStartAndQuarterEndLeaveTheButtonsAsTheyWere() throws Exception {
        HomeMenuActivity home = home();
        // The first game is deleted right after its screen opens, so the start request fails and
        // the match button must still offer the start dialog on the next click.
        String preparing = saveGame("開始失敗テスト", 5);
        // The second game is created with lineups(5) through HttpHelper, so its start succeeds and
        // only the later quarter end fails.
        String started = new JSONObject(HttpHelper.getContactsMatchSave(app(), "終了失敗テスト", "テストカップ", "テスト体育館",
                "2027/03/03 10:00", "緑川ファイターズ", "緑川", "3", 1, lineups(5))).getString("game_id");

        SlideScoreActivity slide = scoring(home, "開始失敗テスト");
        deleteGame(preparing);
        click(slide, R.id.match_btn);
        pressYes();
        click(slide, R.id.match_btn);
        assertEquals("試合開始しますか？", dialogMessage());

        // The variable is reused for the second screen; the first stays open but is not touched
        // again.
        slide = scoring(home, "終了失敗テスト");
        click(slide, R.id.match_btn);
        pressYes();
        // Deleting after the start makes the quarter-end request fail, and the quarter button must
        // still ask to end the quarter.
        deleteGame(started);
        click(slide, R.id.quater_btn);
        pressYes();
        click(slide, R.id.quater_btn);
        assertEquals("クォーターを終了しますか？", dialogMessage());
    }

    @Test
    public void substituteAnOwnPlayer() throws Exception {
        HomeMenuActivity home = home();
        String game_id = saveGame("選手交代テスト", 7);
        SlideScoreActivity slide = scoring(home, "選手交代テスト");
        SubstituteActivity substitute = click(slide, R.id.substitute_player, SubstituteActivity.class);
        assertEquals("青葉", ((Button) substitute.findViewById(R.id.team_btn)).getText().toString());
        TabOneActivity tab = click(substitute, R.id.team_btn, TabOneActivity.class);
        assertEquals("青葉の交代を保存", ((Button) tab.findViewById(R.id.tab_save_btn)).getText().toString());
        assertEquals("選手0", text(tab, R.id.member1));

        click(tab, R.id.sustitute_number1);
        Dialog list = dialog();
        // Row 1 of the candidate list is picked and confirmed, and slot 1 then shows that player's
        // number, 10.
        clickRow((ListView) list.findViewById(android.R.id.list), 1);
        list.findViewById(R.id.modal_ok).performClick();
        idle();
        assertEquals("10", text(tab, R.id.back_num1));
        click(tab, R.id.tab_save_btn);
        assertTrue(tab.isFinishing());

        // After saving, the first on-court entry is the player swapped in and the lineup still
        // counts five, so the substitution replaced a player rather than adding one.
        JSONArray court = onCourt(game_id, "lineups");
        assertEquals("選手6", court.getJSONObject(0).getString("lineup_last_name") + court.getJSONObject(0).getString("lineup_first_name"));
        assertEquals(5, court.length());
    }

    @Test
    public void substitutionScreensRecoverFromFailedRequests() throws Exception {
        HomeMenuActivity home = home();
        String game_id = saveGame("交代失敗テスト", 7);
        SubstituteActivity substitute = click(scoring(home, "交代失敗テスト"), R.id.substitute_player, SubstituteActivity.class);
        TabOneActivity tab = click(substitute, R.id.team_btn, TabOneActivity.class);

        // A row picked in a cancelled dialog is not taken by the next slot's OK.
        click(tab, R.id.sustitute_number1);
        clickRow((ListView) dialog().findViewById(android.R.id.list), 1);
        dialog().findViewById(R.id.modal_cancel).performClick();
        idle();
        click(tab, R.id.sustitute_number2);
        Dialog list = dialog();
        // OK is pressed with no row picked in this dialog; the refusal message and slot 2 keeping
        // its number 5 show that the earlier pick was dropped.
        list.findViewById(R.id.modal_ok).performClick();
        idle();
        assertEquals(tab.getString(R.string.no_member), dialogMessage());
        assertEquals("5", text(tab, R.id.back_num2));
        // The refusal is closed, and slot 1 then gets a real pick, so the tab has a change to save
        // before the game is removed.
        list.dismiss();
        idle();
        click(tab, R.id.sustitute_number1);
        clickRow((ListView) dialog().findViewById(android.R.id.list), 1);
        dialog().findViewById(R.id.modal_ok).performClick();
        idle();

        // With the game gone, saving and the slot lists fail; the buttons still work.
        deleteGame(game_id);
        // The save fails on the deleted game, so the tab stays open and its save button is enabled
        // again for another try.
        click(tab, R.id.tab_save_btn);
        assertFalse(tab.isFinishing());
        assertTrue(tab.findViewById(R.id.tab_save_btn).isEnabled());
        // Each slot button's failed list request shows one toast, counted from the total before
        // the two clicks.
        int toasts = ShadowToast.shownToastCount();
        click(tab, R.id.sustitute_number2);
        click(tab, R.id.sustitute_number3);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // The opposing tab's save fails in the same way and must leave its button enabled too.
        TabTwoActivity opposition = click(substitute, R.id.opp_team_btn, TabTwoActivity.class);
        keypad(opposition, R.id.sustitute_number1, "11");
        click(opposition, R.id.tab_save_btn);
        assertFalse(opposition.isFinishing());
        assertTrue(opposition.findViewById(R.id.tab_save_btn).isEnabled());
    }

    @Test
    public void substituteARegisteredOpposingPlayer() throws Exception {
        HomeMenuActivity home = home();
        // The game is created with its opposing players already registered, so the opposing slot's
        // dialog has a list of players to pick from.
        String game_id = new JSONObject(HttpHelper.getContactsMatchSave(app(), "登録済み相手", "テストカップ", "テスト体育館",
                "2027/03/02 10:00", "緑川ファイターズ", "緑川", "3", 1, lineups(5))).getString("game_id");
        SlideScoreActivity slide = scoring(home, "登録済み相手");
        TabTwoActivity tab = click(click(slide, R.id.substitute_player, SubstituteActivity.class), R.id.opp_team_btn, TabTwoActivity.class);
        // The first opposing lineup id is kept so it can be compared after the save.
        String before = onCourt(game_id, "opposition_lineups").getJSONObject(0).getString("lineup_id");

        click(tab, R.id.sustitute_number1);
        // Save is pressed without OK in the dialog; the assertions below show that the picked row
        // alone is applied and the tab closes.
        clickRow((ListView) dialog().findViewById(android.R.id.list), 0);
        click(tab, R.id.tab_save_btn);
        assertTrue(tab.isFinishing());
        assertNotEquals(before, onCourt(game_id, "opposition_lineups").getJSONObject(0).getString("lineup_id"));
    }
}
