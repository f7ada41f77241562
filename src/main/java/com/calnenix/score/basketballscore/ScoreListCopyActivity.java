package com.calnenix.score.basketballscore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Picks a finished game to copy into a new scheduled game. After the save MatchRegisterActivity
 * closes this screen and the score list, and opens the scheduled list.
 */
public class ScoreListCopyActivity extends MatchListCopyActivity {

    /**
     * The running score copy screen, null when none.
     */
    private static ScoreListCopyActivity scoreInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scoreInstance = this;
    }

    @Override
    protected void onDestroy() {
        if (scoreInstance == this) {
            scoreInstance = null;
        }
        super.onDestroy();
    }

    public static ScoreListCopyActivity getInstance() {
        return scoreInstance;
    }

    @Override
    protected String getTitleText() {
        return "スコアコピー";
    }

    @Override
    protected String loadGames(Context context, int team_id, String search_text) {
        return HttpHelper.getContactsScoreList(context, team_id, search_text);
    }

    @Override
    protected void putRegisterExtras(Intent intent) {
        intent.putExtra("score_list_status", "1");
    }
}
