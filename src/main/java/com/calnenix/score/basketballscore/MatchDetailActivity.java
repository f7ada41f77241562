/*
 * Loads the game whose id is held in DataHolder each time the screen resumes. It fills the text
 * fields and both player lists from the answer and keeps the game in detail for the edit and score
 * buttons. keepLineups and registerIntent are static so the copy list reuses the same parsing and
 * the same register extras. Both buttons do nothing until a load has succeeded.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled game (its id is in DataHolder): fields and players, with edit and score input.
 * Both teams' lineups are kept in DataHolder for the register and substitution screens.
 */
public class MatchDetailActivity extends Activity {

    /**
     * The last game that loaded successfully; it is null until the first load returns and keeps
     * the previous game if a later load fails.
     */
    private JSONObject detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchdetail);

        TextView title = findViewById(R.id.title);
        title.setText("試合詳細");

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 編集ボタン処理
        findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detail != null) {
                    Intent intent = registerIntent(MatchDetailActivity.this, detail);
                    // copy_status "0" with update_status "1" marks an edit of this game, while the
                    // copy list sends copy_status "1" instead.
                    intent.putExtra("copy_status", "0");
                    intent.putExtra("update_status", "1");
                    startActivity(intent);
                }
            }
        });

        // スコア入力ボタン処理
        findViewById(R.id.score_input_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (detail != null) {
                    Intent intent = new Intent(getApplicationContext(), SlideScoreActivity.class);
                    // Both values go to the score screen as strings, just as optString reads them,
                    // so a missing key becomes an empty string.
                    intent.putExtra("three_pt_flg", detail.optString("basketball_game_3pt"));
                    intent.putExtra("opp_team_abbr", detail.optString("opposition_team_abbr"));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 編集から戻った場合も最新の内容を表示する
        loadContactsDetail();
    }

    /**
     * MatchRegisterActivity opened with a game's fields, as its extras name them; callers add the
     * mode (copy_status, update_status).
     */
    static Intent registerIntent(Context context, JSONObject game) {
        Intent intent = new Intent(context, MatchRegisterActivity.class);
        intent.putExtra("game_name", game.optString("game_name"));
        intent.putExtra("cup_name", game.optString("cup_name"));
        // game_date is sent as game_start_datetime and opposition_team_name as game_opposition;
        // every other extra keeps the API key name.
        intent.putExtra("game_start_datetime", game.optString("game_date"));
        intent.putExtra("place_name", game.optString("place_name"));
        intent.putExtra("game_opposition", game.optString("opposition_team_name"));
        intent.putExtra("opposition_team_abbr", game.optString("opposition_team_abbr"));
        intent.putExtra("basketball_game_3pt", game.optString("basketball_game_3pt"));
        return intent;
    }

    /**
     * Reads a game of the detail or copy API and keeps both teams' lineups in DataHolder, in the
     * temporary lists for a copy. null when there is no answer or it cannot be read.
     */
    static JSONObject keepLineups(String jsonStr, boolean temporary) {
        // A failed request comes from HttpHelper as null and is passed on, so both callers show
        // the same failure toast.
        if (jsonStr == null) {
            return null;
        }
        try {
            JSONObject game = new JSONObject(jsonStr);
            // getJSONArray throws when either lineup array is missing, so a game without both
            // arrays counts as unreadable and DataHolder is left unchanged.
            JSONArray lineups = game.getJSONArray("lineups");
            JSONArray opposition_lineups = game.getJSONArray("opposition_lineups");
            DataHolder holder = DataHolder.getInstance();
            // The copy flow writes the temporary lists, which keeps them apart from the lists the
            // detail screen fills; the second argument is false for the own team's lineups and
            // true for the opposition's.
            if (temporary) {
                holder.setLineupsTemporary(lineups, false);
                holder.setLineupsTemporary(opposition_lineups, true);
            } else {
                holder.setLineups(lineups, false);
                holder.setLineups(opposition_lineups, true);
            }
            return game;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 試合詳細を取得します
    private void loadContactsDetail() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                // Fetching and parsing both run in the background, so DataHolder is already
                // updated when onPostExecute draws the screen.
                return keepLineups(HttpHelper.getContactsMatchDetail(getApplicationContext()), false);
            }

            @Override
            protected void onPostExecute(JSONObject game) {
                super.onPostExecute(game);
                if (game == null) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    return;
                }
                detail = game;
                ((TextView) findViewById(R.id.game_date)).setText(game.optString("game_date"));
                ((TextView) findViewById(R.id.game_name)).setText(game.optString("game_name"));
                ((TextView) findViewById(R.id.cup_name)).setText(game.optString("cup_name"));
                ((TextView) findViewById(R.id.place_name)).setText(game.optString("place_name"));
                ((TextView) findViewById(R.id.game_opposition)).setText("vs " + game.optString("opposition_team_name")
                        + "（" + game.optString("opposition_team_abbr") + "）");
                ((TextView) findViewById(R.id.three_pt)).setText("3ポイント："
                        + ("0".equals(game.optString("basketball_game_3pt")) ? "なし" : "あり"));
                ((TextView) findViewById(R.id.members)).setText(members(game.optJSONArray("lineups")));
                ((TextView) findViewById(R.id.opposition_members)).setText(members(game.optJSONArray("opposition_lineups")));
            }
        }.execute();
    }

    // 選手を「背番号 氏名」で1行ずつ並べる
    private static String members(JSONArray lineups) {
        // Each line is the uniform number, two spaces, then the last name and first name joined
        // with nothing between them; for example number 4 with last name A and first name B gives
        // "4  AB". Newlines go only between entries, so an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineups.length(); i++) {
            JSONObject lineup = lineups.optJSONObject(i);
            if (sb.length() != 0) {
                sb.append('\n');
            }
            sb.append(lineup.optString("lineup_uniform_number")).append("  ")
                    .append(lineup.optString("lineup_last_name")).append(lineup.optString("lineup_first_name"));
        }
        return sb.toString();
    }
}
