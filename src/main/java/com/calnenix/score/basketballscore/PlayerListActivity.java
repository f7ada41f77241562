/*
 * Lists the players of the team given by the team_id extra. onCreate sets up the header and the
 * back link, then starts loadContactsPlayer. Its AsyncTask fetches the team's players, turns the
 * "players" array into maps and adds a display name to each one. On the main thread it then binds
 * the maps to the list. A failed request or a failed parse shows a toast and leaves the list
 * empty.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The team's players with their uniform numbers; the team comes from the team_id extra.
 */
public class PlayerListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list);

        TextView title = findViewById(R.id.title);
        title.setText("選手");

        TextView tvmodoru = findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing extra gives -1, which is passed to the request unchanged.
        loadContactsPlayer(getIntent().getIntExtra("team_id", -1));
    }

    // 選手一覧を取得します
    private void loadContactsPlayer(final int team_id) {
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) {
                String jsonStr = HttpHelper.getTeamPlayer(getApplicationContext(), team_id);
                if (jsonStr == null) {
                    return null;
                }
                try {
                    List<Map<String, Object>> players = JsonHelper.toMapList(new JSONObject(jsonStr).getJSONArray("players"));
                    for (Map<String, Object> player : players) {
                        // String.valueOf starts the expression as a string, so the two names are
                        // joined as text. For example, last_name "A" and first_name "B" give "AB",
                        // and a missing field shows as "null".
                        player.put("player_name", String.valueOf(player.get("last_name")) + player.get("first_name"));
                    }
                    return players;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> players) {
                super.onPostExecute(players);
                // Null covers both a failed request and a body that could not be parsed.
                if (players == null) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    return;
                }
                ListView lv = findViewById(R.id.list_view);
                // Each row of dialog_sublist_item shows the uniform number and the joined name
                // built above. SimpleAdapter writes the values into the text views as text.
                lv.setAdapter(new SimpleAdapter(PlayerListActivity.this, players, R.layout.dialog_sublist_item,
                        new String[] { "uniform_number", "player_name" },
                        new int[] { R.id.lineup_uniform_number, R.id.lineup_name }));
            }
        }.execute();
    }
}
