/*
 * Lists games from loadGames, filtered by the search box text. A tap stores that game's id in
 * DataHolder, loads its copy and opens MatchRegisterActivity with copy_status "1". The copy's
 * lineups go to DataHolder's temporary lists through MatchDetailActivity.keepLineups.
 * getTitleText, loadGames and putRegisterExtras are the points a subclass overrides to run this
 * flow on another list or with extra data.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks a scheduled game to copy: its copy is loaded and MatchRegisterActivity opens to save it as
 * a new game. MatchRegisterActivity closes this screen after the save.
 */
public class MatchListCopyActivity extends Activity {

    /**
     * The running copy screen, null when none.
     */
    private static MatchListCopyActivity instance;

    /**
     * The rows from the last successful list load; the item listener reads game_id from them by
     * position, so they must stay the same list the adapter shows.
     */
    private List<Map<String, Object>> games;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchlist);
        // Set first thing so getInstance returns this screen while it is open; a newer copy screen
        // replaces an older one here.
        instance = this;

        TextView title = findViewById(R.id.title);
        title.setText(getTitleText());

        // Hides the menu, add button and bottom bar of the list layout, leaving the search box,
        // the list and the back link.
        findViewById(R.id.menu).setVisibility(View.GONE);
        findViewById(R.id.addmatch).setVisibility(View.GONE);
        findViewById(R.id.bottomlayout1).setVisibility(View.GONE);

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText ed_search = findViewById(R.id.ed_search);
                loadContactsList(ed_search.getText().toString());
            }
        });

        ListView lv = findViewById(R.id.match_list_itemlist);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // JsonHelper keeps org.json values, so game_id may be a Number, and String.valueOf
                // turns it into a string for the holder; for example 42 becomes "42".
                DataHolder.getInstance().setGameId(String.valueOf(games.get(position).get("game_id")));
                loadContactsCopy();
            }
        });

        // The first load uses an empty search text, the same as searching with an empty box.
        loadContactsList("");
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still points at this screen, so a newer copy screen
        // created before this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public static MatchListCopyActivity getInstance() {
        return instance;
    }

    protected String getTitleText() {
        return "試合コピー";
    }

    /**
     * The games to choose from, as the list API answers.
     */
    protected String loadGames(Context context, int team_id, String search_text) {
        return HttpHelper.getContactsMatchList(context, team_id, search_text);
    }

    /**
     * Extras beside the game's fields and copy_status for MatchRegisterActivity.
     */
    protected void putRegisterExtras(Intent intent) {
    }

    // 試合リストを取得します
    private void loadContactsList(final String search_text) {
        new AsyncTask<Void, Void, List<Map<String, Object>>>() {
            @Override
            protected List<Map<String, Object>> doInBackground(Void... params) {
                DataHolder holder = DataHolder.getInstance();
                // The team id and name come from DataHolder and apply to every row; the name is
                // copied into each map so the adapter can bind it as team_name.
                String jsonStr = loadGames(getApplicationContext(), holder.getTeamId(), search_text);
                if (jsonStr == null) {
                    return null;
                }
                try {
                    List<Map<String, Object>> list = JsonHelper.toMapList(new JSONObject(jsonStr).getJSONArray("games"));
                    for (Map<String, Object> game : list) {
                        game.put("team_name", holder.getTeamName());
                    }
                    return list;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Map<String, Object>> list) {
                super.onPostExecute(list);
                if (list == null) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    return;
                }
                // games and the adapter are replaced only on success, so a failed search keeps the
                // old rows.
                games = list;
                ListView lv = findViewById(R.id.match_list_itemlist);
                lv.setAdapter(new SimpleAdapter(MatchListCopyActivity.this, games, R.layout.match_list_item,
                        new String[] { "game_date", "cup_name", "game_name", "team_name", "opposition_team_name" },
                        new int[] { R.id.game_start_datetime, R.id.cup_name, R.id.game_name, R.id.myteam_name, R.id.game_opp }));
            }
        }.execute();
    }

    // コピー元の試合を取得して登録画面を開きます
    private void loadContactsCopy() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return MatchDetailActivity.keepLineups(HttpHelper.getContactsMatchDetailCopy(getApplicationContext()), true);
            }

            @Override
            protected void onPostExecute(JSONObject game) {
                super.onPostExecute(game);
                if (game == null) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = MatchDetailActivity.registerIntent(MatchListCopyActivity.this, game);
                intent.putExtra("copy_status", "1");
                // Subclass extras are added after copy_status, so a subclass can also replace it.
                putRegisterExtras(intent);
                startActivity(intent);
            }
        }.execute();
    }
}
