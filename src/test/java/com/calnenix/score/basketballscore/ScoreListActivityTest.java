/*
 * The tests open the finished-game list from the home screen and use its ListView adapter, its
 * menu and its search. They check how rows are coloured and how the menu and a row tap behave
 * while a load is still queued. They also cover the delete and copy flows. colours builds a row
 * view from the adapter for a named game and reads its two score colours, so it checks the
 * adapter's binding rather than the rows on screen. In menuAndRowTapWhileALoadRuns, loads from
 * queueLoads run one at a time by hand, which fixes when list data arrives relative to the user's
 * actions.
 */
package com.calnenix.score.basketballscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Finished games: the list coloured by result, deleting and copying them.
 */
public class ScoreListActivityTest extends AppTest {

    private static ListView scores(ScoreListActivity list) {
        return list.findViewById(R.id.score_list_itemlist);
    }

    private static int[] colours(ListView list, String gameName) {
        // getView gets a null convertView, so a fresh row is bound for the game's position instead
        // of a recycled one.
        View row = list.getAdapter().getView(row(list, "game_name", gameName), null, list);
        return new int[] { ((TextView) row.findViewById(R.id.point1)).getCurrentTextColor(),
                ((TextView) row.findViewById(R.id.point2)).getCurrentTextColor() };
    }

    @Test
    public void finishedListColoursWinLossAndDraw() {
        ScoreListActivity list = click(home(), R.id.score, ScoreListActivity.class);
        // Colours are compared as ints from parseColor; a six-digit colour gives full alpha, so
        // the adapter must set exactly these RGB values, fully opaque.
        int red = Color.parseColor("#f52035");
        int blue = Color.parseColor("#0f59ed");
        assertEquals(red, colours(scores(list), "秋季大会 1回戦")[0]);
        assertEquals(blue, colours(scores(list), "秋季大会 1回戦")[1]);
        assertEquals(blue, colours(scores(list), "秋季大会 2回戦")[0]);
        assertEquals(red, colours(scores(list), "秋季大会 2回戦")[1]);
        assertEquals(Color.BLACK, colours(scores(list), "練習試合 第0戦")[0]);
        assertEquals(Color.BLACK, colours(scores(list), "練習試合 第0戦")[1]);
    }

    @Test
    public void menuAndRowTapWhileALoadRuns() {
        HomeMenuActivity home = home();
        // Taking over the loads before the list opens keeps its first load pending, so the menu
        // below runs against an empty list.
        List<Runnable> loads = queueLoads();
        ScoreListActivity list = click(home, R.id.score, ScoreListActivity.class);
        // Before the first load has finished there is nothing to delete yet.
        chooseMenu(list, 1);
        assertEquals("削除する試合がありません。", dialogMessage());
        // Running the first queued load and idling fills the list, so the row can be found by
        // name.
        loads.remove(0).run();
        idle();

        // A search's load has replaced the games in the background when a shown row is tapped.
        int position = row(scores(list), "game_name", "練習試合 第0戦");
        // The game_id is read from the row's map before the search, as the id a tap on this
        // position is expected to send.
        Object game_id = ((Map<?, ?>) scores(list).getItemAtPosition(position)).get("game_id");
        type(list, R.id.ed_search, "秋季");
        click(list, R.id.search);
        // This load runs without idling, so the adapter's data has changed while the shown rows
        // are the old ones.
        loads.remove(0).run();
        clickRow(scores(list), position);
        // The started intent must carry the id read before the search, so the tap resolves against
        // the rows the user saw, not the reloaded data.
        assertEquals(game_id, shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("game_id"));
    }

    @Test
    public void deleteFinishedGame() throws Exception {
        HomeMenuActivity home = home();
        // The game is saved, started and finished through HttpHelper, so it shows up among the
        // finished games.
        String game_id = saveGame("終了削除テスト", 5);
        HttpHelper.getContactsStart(app(), game_id);
        HttpHelper.getContactsMatchFinish(app(), game_id);

        ScoreListActivity list = click(home, R.id.score, ScoreListActivity.class);
        chooseMenu(list, 1);
        ScoreListDeleteActivity delete = next(ScoreListDeleteActivity.class);
        assertEquals("スコア削除", text(delete, R.id.title));
        // The row is picked, deletion is confirmed with yes, and the delete screen then finishes.
        clickRow(games(delete), row(games(delete), "game_name", "終了削除テスト"));
        click(delete, R.id.delete);
        pressYes();
        assertTrue(delete.isFinishing());

        // After returning, the deleted game is gone while another finished game remains, so only
        // the chosen row was removed.
        back(list);
        assertEquals(-1, row(scores(list), "game_name", "終了削除テスト"));
        assertNotEquals(-1, row(scores(list), "game_name", "秋季大会 1回戦"));
    }

    @Test
    public void copyFinishedGameLandsOnTheScheduledList() {
        ScoreListActivity list = click(home(), R.id.score, ScoreListActivity.class);
        // Menu item 0 opens the copy screen and item 1 the delete screen, as these tests use them.
        chooseMenu(list, 0);
        ScoreListCopyActivity copy = next(ScoreListCopyActivity.class);
        assertEquals("スコアコピー", text(copy, R.id.title));
        clickRow(games(copy), row(games(copy), "game_name", "秋季大会 1回戦"));

        MatchRegisterActivity register = next(MatchRegisterActivity.class);
        // The register screen opens already filled from the copied game, as its opponent field
        // shows.
        assertEquals("北浜クラブ", text(register, R.id.game_opposition));
        type(register, R.id.game_name, "秋季大会 再戦");
        click(register, R.id.save_btn);
        // Saving closes the copy screen, the list and the register screen together and opens the
        // scheduled list, where the copy is found under its new name.
        assertTrue(copy.isFinishing());
        assertTrue(list.isFinishing());
        assertTrue(register.isFinishing());

        MatchListActivity scheduled = next(MatchListActivity.class);
        assertNotEquals(-1, row(games(scheduled), "game_name", "秋季大会 再戦"));
    }
}
