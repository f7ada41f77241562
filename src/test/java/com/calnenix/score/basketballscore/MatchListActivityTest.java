/*
 * Covers the scheduled-game screens end to end: the list and its search, registering a game with
 * players, the game's detail and its edit, copying, and deleting. matchList, fill and
 * choosePlayers drive the screens the way a user would. Saving and deleting end with back, which
 * resumes the list or detail so it reloads, and later assertions check that reloaded state. One
 * test uses queueLoads to hold AsyncTasks so it can tap rows while a load is still pending.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Planning games: the scheduled list, registering a game with its players, the game's detail and
 * edit, and copying a game.
 */
public class MatchListActivityTest extends AppTest {

    private static MatchListActivity matchList() {
        // Opens the scheduled list from the home screen's register button.
        return click(home(), R.id.register, MatchListActivity.class);
    }

    /** Fills the register form; the date and time through their pickers. */
    private static void fill(MatchRegisterActivity register, String gameName) {
        type(register, R.id.game_name, gameName);
        type(register, R.id.cup_name, "テストカップ");
        type(register, R.id.place_name, "テスト体育館");
        type(register, R.id.game_opposition, "テストクラブ");
        type(register, R.id.opposition_team_abbr, "テスト");
        // The date picker's month is zero-based, so updateDate(2027, 1, 3) shows "2027/02/03".
        // Pressing yes writes the date into spinner1.
        register.showDatePickerDialog(register.findViewById(R.id.spinner1));
        idle();
        ((DatePickerDialog) dialog()).updateDate(2027, 1, 3);
        pressYes();
        // The time picker opens from a click on spinner2. updateTime(9, 5) shows "09:05".
        click(register, R.id.spinner2);
        ((TimePickerDialog) dialog()).updateTime(9, 5);
        pressYes();
    }

    /** Picks the first players of the team in the member choice and saves them. */
    private static void choosePlayers(MatchRegisterActivity register, int count) {
        // Each row click picks one player, and the save button closes the choice screen.
        MemberChoiceActivity choice = click(register, R.id.member_choice_myteam, MemberChoiceActivity.class);
        ListView players = choice.findViewById(R.id.list_view);
        for (int i = 0; i < count; i++) {
            clickRow(players, i);
        }
        click(choice, R.id.save_btn);
        assertTrue(choice.isFinishing());
        // back resumes the form as it would be when the choice screen closes, so the form takes up
        // the chosen players.
        back(register);
    }

    @Test
    public void listSearchesTheScheduledGames() {
        MatchListActivity list = matchList();
        // The search narrows the list to the one game whose cup matches.
        assertTrue(row(games(list), "game_name", "春季大会 1回戦") >= 0);
        type(list, R.id.ed_search, "春季");
        click(list, R.id.search);
        assertEquals(1, games(list).getCount());
        assertEquals("春季大会", ((java.util.Map<?, ?>) games(list).getItemAtPosition(0)).get("cup_name"));
    }

    @Test
    public void registerGameWithFivePlayersAndFindItInTheList() {
        MatchListActivity list = matchList();
        MatchRegisterActivity register = click(list, R.id.addmatch, MatchRegisterActivity.class);
        assertEquals("新規試合登録", text(register, R.id.tv_title));
        // The notice that there are too few members shows before any players are chosen and goes
        // away once five are chosen.
        assertEquals(View.VISIBLE, register.findViewById(R.id.notenough_member).getVisibility());
        fill(register, "登録テスト");
        assertEquals("2027/02/03", text(register, R.id.spinner1));
        assertEquals("09:05", text(register, R.id.spinner2));
        choosePlayers(register, 5);
        assertEquals(View.GONE, register.findViewById(R.id.notenough_member).getVisibility());

        click(register, R.id.save_btn);
        assertTrue(register.isFinishing());
        // The list sees the reload flag and opens itself again.
        back(list);
        // The list finishes itself and starts a fresh copy, which is the screen checked below.
        assertTrue(list.isFinishing());
        MatchListActivity reloaded = next(MatchListActivity.class);
        int position = row(games(reloaded), "game_name", "登録テスト");
        assertNotEquals(-1, position);
        // The saved start time joins the picked date and time into "2027/02/03 09:05".
        assertEquals("2027/02/03 09:05", ((java.util.Map<?, ?>) games(reloaded).getItemAtPosition(position)).get("game_start_datetime"));
    }

    @Test
    public void emptyFieldAlertsAndFourPlayersAreRefused() {
        MatchRegisterActivity register = click(matchList(), R.id.addmatch, MatchRegisterActivity.class);
        fill(register, "");
        click(register, R.id.save_btn);
        // An empty game name stops the save at the generic alert, and the form stays open.
        assertEquals("・情報を正しく入力してください。\n", dialogMessage());
        assertFalse(register.isFinishing());

        type(register, R.id.game_name, "人数不足テスト");
        choosePlayers(register, 4);
        // Four players fall short of the game rule's number of players, so the save is refused
        // with a toast, while five passed in the previous test.
        click(register, R.id.save_btn);
        assertEquals("出場人数が不足しています。試合ルールの出場人数以上の選手登録を行なってください。", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
    }

    @Test
    public void listAndDeleteScreenWhileALoadRuns() {
        HomeMenuActivity home = home();
        // From here on, AsyncTasks wait in loads. Each remove(0).run() runs the oldest one, and
        // the following idle delivers its result.
        List<Runnable> loads = queueLoads();
        MatchListActivity list = click(home, R.id.register, MatchListActivity.class);
        // Before the first load has finished there is nothing to copy yet.
        chooseMenu(list, 0);
        // With the first load still pending there are no games, so the copy choice only alerts.
        assertEquals("コピーする試合がありません。", dialogMessage());
        loads.remove(0).run();
        idle();

        // A search's load has replaced the games in the background when a shown row is tapped.
        int position = row(games(list), "game_name", "交流戦");
        Object game_id = ((Map<?, ?>) games(list).getItemAtPosition(position)).get("game_id");
        type(list, R.id.ed_search, "春季");
        click(list, R.id.search);
        loads.remove(0).run();
        // The search's load has run but its result has not been delivered. The tap must still pick
        // the game shown at that row, and clickRow's idle then delivers the shorter list.
        clickRow(games(list), position);
        assertEquals(game_id, DataHolder.getInstance().getGameId());
        assertEquals(1, games(list).getCount());
        // Discards the detail screen started by the tap, so next() sees the delete screen.
        shadowOf(app()).getNextStartedActivity();

        // The delete screen's shown rows still bind and check while its search loads.
        chooseMenu(list, 1);
        MatchListDeleteActivity delete = next(MatchListDeleteActivity.class);
        loads.remove(0).run();
        idle();
        type(delete, R.id.ed_search, "春季");
        click(delete, R.id.search);
        loads.remove(0).run();
        // The last shown row is checked before the search's result arrives, and the list then
        // shrinks to one game.
        clickRow(games(delete), games(delete).getCount() - 1);
        assertEquals(1, games(delete).getCount());
    }

    @Test
    public void failedSaveKeepsTheFormOpen() throws Exception {
        HomeMenuActivity home = home();
        // The game is saved through HttpHelper and then deleted while its edit form is open, so
        // the form's save fails.
        String game_id = saveGame("保存失敗テスト", 5);
        MatchListActivity list = click(home, R.id.register, MatchListActivity.class);
        clickRow(games(list), row(games(list), "game_name", "保存失敗テスト"));
        MatchRegisterActivity edit = click(next(MatchDetailActivity.class), R.id.edit_btn, MatchRegisterActivity.class);
        deleteGame(game_id);
        click(edit, R.id.save_btn);
        // The failed save shows the network failure toast and keeps the form open for another try.
        assertEquals("情報取得に失敗しました。回線状況をご確認ください。", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void editGameFromItsDetail() {
        MatchListActivity list = matchList();
        clickRow(games(list), row(games(list), "game_name", "交流戦"));
        MatchDetailActivity detail = next(MatchDetailActivity.class);
        assertEquals("交流カップ", text(detail, R.id.cup_name));
        // The detail shows the 3-point rule off, and the member lines start with the uniform
        // number.
        assertEquals("3ポイント：なし", text(detail, R.id.three_pt));
        assertTrue(text(detail, R.id.members).startsWith("4  佐藤翔太"));

        MatchRegisterActivity edit = click(detail, R.id.edit_btn, MatchRegisterActivity.class);
        assertEquals("試合編集", text(edit, R.id.tv_title));
        assertEquals("2027/01/10", text(edit, R.id.spinner1));
        type(edit, R.id.place_name, "西体育館");
        click(edit, R.id.save_btn);
        assertTrue(edit.isFinishing());

        back(detail);
        assertEquals("西体育館", text(detail, R.id.place_name));
        assertEquals("3ポイント：なし", text(detail, R.id.three_pt));
        // After the edit the place changes, while the 3-point setting and all 7 member lines are
        // kept.
        assertEquals(7, text(detail, R.id.members).split("\n").length);
    }

    @Test
    public void copyGameIntoANewOne() {
        MatchListActivity list = matchList();
        chooseMenu(list, 0);
        MatchListCopyActivity copy = next(MatchListCopyActivity.class);
        assertEquals("試合コピー", text(copy, R.id.title));
        clickRow(games(copy), row(games(copy), "game_name", "招待試合"));

        MatchRegisterActivity register = next(MatchRegisterActivity.class);
        assertEquals("新規試合登録", text(register, R.id.tv_title));
        // The copy opens a new-game form already filled with the source game's opponent.
        assertEquals("南台クラブ", text(register, R.id.game_opposition));
        type(register, R.id.game_name, "招待試合 再戦");
        click(register, R.id.save_btn);
        assertTrue(register.isFinishing());
        // Saving closes both the form and the copy screen.
        assertTrue(copy.isFinishing());

        back(list);
        MatchListActivity reloaded = next(MatchListActivity.class);
        clickRow(games(reloaded), row(games(reloaded), "game_name", "招待試合 再戦"));
        MatchDetailActivity detail = next(MatchDetailActivity.class);
        // The copy carries over the source game's 8 own and 6 opposing member lines.
        assertEquals(8, text(detail, R.id.members).split("\n").length);
        assertEquals(6, text(detail, R.id.opposition_members).split("\n").length);
    }

    @Test
    public void deleteCheckedGames() throws Exception {
        HomeMenuActivity home = home();
        saveGame("削除テスト1", 5);
        saveGame("削除テスト2", 5);
        MatchListActivity list = click(home, R.id.register, MatchListActivity.class);
        chooseMenu(list, 1);
        MatchListDeleteActivity delete = next(MatchListDeleteActivity.class);
        assertEquals("試合削除", text(delete, R.id.title));

        // Confirming with none checked only alerts.
        click(delete, R.id.delete);
        assertEquals("削除する試合を選択してください。", dialogMessage());

        clickRow(games(delete), row(games(delete), "game_name", "削除テスト1"));
        clickRow(games(delete), row(games(delete), "game_name", "削除テスト2"));
        click(delete, R.id.delete);
        assertEquals("選択した試合を削除しますか？", dialogMessage());
        // Confirming deletes the checked games in the background, and success finishes the delete
        // screen.
        pressYes();
        assertTrue(delete.isFinishing());

        back(list);
        assertEquals(-1, row(games(list), "game_name", "削除テスト1"));
        assertEquals(-1, row(games(list), "game_name", "削除テスト2"));
        // The resumed list has reloaded: both deleted games are gone while an existing game
        // remains.
        assertNotEquals(-1, row(games(list), "game_name", "春季大会 1回戦"));
    }
}
