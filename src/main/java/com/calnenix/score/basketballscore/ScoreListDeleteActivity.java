/*
 * Reuses the scheduled-game delete screen for finished games. The parent's onCreate builds the
 * screen before the title is replaced, and loadGames fetches the score list with the same team and
 * search text.
 */
package com.calnenix.score.basketballscore;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Deletes finished games, as MatchListDeleteActivity does the scheduled ones.
 */
public class ScoreListDeleteActivity extends MatchListDeleteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = findViewById(R.id.title);
        title.setText("スコア削除");
    }

    @Override
    protected String loadGames(Context context, int team_id, String search_text) {
        return HttpHelper.getContactsScoreList(context, team_id, search_text);
    }
}
