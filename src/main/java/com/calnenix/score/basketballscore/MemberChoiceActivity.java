/*
 * Loads the players of the team given in the team_id extra and shows them as a multiple-choice
 * list, with the players already in the own-team lineup checked. On save it turns the checked rows
 * into lineup entries that replace that lineup in DataHolder. copy selects the regular or the
 * temporary lineup for both the pre-check and the save, so a copy in progress does not change the
 * lineup of the game being viewed.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the own team's players of a game (extras team_id, copy_status). Saving keeps them in
 * DataHolder, in the temporary list when copy_status is "1".
 */
public class MemberChoiceActivity extends Activity {

    /**
     * The team's players as the API returned them; row i of the list view is entry i here, and it
     * stays null until loading succeeds.
     */
    private JSONArray players;
    private boolean copy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_memberchoice);

        // Any copy_status other than "1", including a missing one, works on the regular lineup.
        copy = "1".equals(getIntent().getStringExtra("copy_status"));

        TextView title = findViewById(R.id.title);
        title.setText("出場選手選択");

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 保存ボタン処理
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving does nothing before the players have loaded, so an empty lineup cannot
                // overwrite the one held.
                if (players != null) {
                    saveMembers();
                    finish();
                }
            }
        });

        // -1 is sent as the team id when the extra is missing.
        loadContactsPlayer(getIntent().getIntExtra("team_id", -1));
    }

    // チームの選手一覧を取得します
    private void loadContactsPlayer(final int team_id) {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                String jsonStr = HttpHelper.getTeamPlayer(getApplicationContext(), team_id);
                if (jsonStr == null) {
                    return null;
                }
                try {
                    return new JSONObject(jsonStr).getJSONArray("players");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray result) {
                super.onPostExecute(result);
                if (result == null) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    return;
                }
                players = result;
                showPlayers();
            }
        }.execute();
    }

    // 選手を表示し、登録済みの選手にチェックを付ける
    private void showPlayers() {
        DataHolder holder = DataHolder.getInstance();
        // Players are matched by player_id compared as strings, so an id stored as 5 in one list
        // and "5" in the other still matches.
        JSONArray chosen = copy ? holder.getLineupsTemporary(false) : holder.getLineups(false);
        List<String> chosenIds = new ArrayList<>();
        if (chosen != null) {
            for (int i = 0; i < chosen.length(); i++) {
                chosenIds.add(chosen.optJSONObject(i).optString("player_id"));
            }
        }

        List<String> labels = new ArrayList<>();
        for (int i = 0; i < players.length(); i++) {
            JSONObject player = players.optJSONObject(i);
            labels.add(player.optString("uniform_number") + "  " + player.optString("last_name") + player.optString("first_name"));
        }
        ListView lv = findViewById(R.id.list_view);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < players.length(); i++) {
            lv.setItemChecked(i, chosenIds.contains(players.optJSONObject(i).optString("player_id")));
        }
    }

    // チェックした選手を出場選手として保持する
    private void saveMembers() {
        // checked.get(i) is false for positions that were never touched, so only the rows checked
        // now are kept.
        SparseBooleanArray checked = ((ListView) findViewById(R.id.list_view)).getCheckedItemPositions();
        JSONArray lineups = new JSONArray();
        try {
            for (int i = 0; i < players.length(); i++) {
                if (!checked.get(i)) {
                    continue;
                }
                JSONObject player = players.getJSONObject(i);
                JSONObject lineup = new JSONObject();
                // Each entry uses the lineup_ key names the detail screen reads, copies player_id
                // unchanged and stores the uniform number as an int; for example uniform_number
                // "10" becomes 10.
                lineup.put("player_id", player.get("player_id"));
                lineup.put("lineup_last_name", player.getString("last_name"));
                lineup.put("lineup_first_name", player.getString("first_name"));
                lineup.put("lineup_uniform_number", player.getInt("uniform_number"));
                lineups.put(lineup);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (copy) {
            DataHolder.getInstance().setLineupsTemporary(lineups, false);
        } else {
            DataHolder.getInstance().setLineups(lineups, false);
        }
    }
}
