/*
 * Lists the current team's games fetched from the server, filters them by a search text, and opens
 * a game's score page when a row is tapped. loadContactsScoreList fetches and parses in the
 * background: it stores the raw JSON in DataHolder and the games array in score_list, and builds
 * one map per row with long names shortened. On success, the UI thread swaps in the new rows and
 * rebuilds the adapter through ClickShowDetailMode. On failure, it opens MathchChangeActivity with
 * the team id and closes this screen. Loads run on create, on search, on restart with an empty
 * text, and on return from the score page with the current text; the popup menu opens the delete
 * or copy screen only once games have loaded.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreListActivity extends Activity {

    /**
     * Passed to startActivityForResult for the score page and matched in onActivityResult to
     * trigger a reload.
     */
    private static final int REQUEST_CODE_SCORE_CHECK = 12;
    private static final int REQUEST_CODE_MATCH_REGISTER = 12;

    private String TAG = ScoreListActivity.class.getSimpleName();
    /**
     * Replaced as a whole by each successful load; getView and the row tap both index it by list
     * position.
     */
    ArrayList<HashMap<String, String>> scoreList;
    /**
     * Rebuilt from a copy of scoreList by NoneCheckBox after every successful load.
     */
    FilterableAdapter mAdapter;
    /**
     * Row taps open the score page only while this is false.
     */
    private boolean copy_status = false;
    private boolean delete_stauts = false;
    /**
     * Assigned on the background thread when a response parses as JSON; the menu reads it to
     * decide whether any games exist.
     */
    JSONArray score_list;
    HashMap<String, String> data = new HashMap<String, String>();
    private int team_id;
    /**
     * Set to the activity in onCreate and returned by getInstance.
     */
    static ScoreListActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scorelist);
        instance = this;
        scoreList = new ArrayList<HashMap<String, String>>();

        // The first load uses an empty search text.
        loadContactsScoreList("");

        ImageView cancel = findViewById(R.id.cancel);

        ImageView delete = findViewById(R.id.delete);
        // Both icons start hidden; the cancel icon gets its finish listener only after a
        // successful load.
        cancel.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        TextView title = findViewById(R.id.title);
        title.setText("スコアリスト");

        TextView tvmodoru = findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button search_btn = findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search field is read at tap time, and its text is passed unchanged to
                // HttpHelper.
                EditText ed_search = findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                loadContactsScoreList(search_text);
            }
        });

        final TextView menu = findViewById(R.id.menu);
        // The arrow background is set to "up" while the popup is closed; opening the popup sets
        // "down", and the dismiss listener restores "up".
        menu.setBackgroundResource(R.drawable.up);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.getBackground().equals(R.drawable.up)) {
                    menu.setBackgroundResource(R.drawable.down);
                } else {
                    menu.setBackgroundResource(R.drawable.down);
                }
                PopupMenu popup = new PopupMenu(ScoreListActivity.this, menu);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.menu_example, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // With no loaded games, an alert with a do-nothing OK button is shown
                            // instead of opening the delete screen.
                            case R.id.match_delete:
                                // score_list is assigned only by a successful load; before one has
                                // completed there are no games to offer.
                                if(score_list == null || score_list.length() == 0){
                                    final TextView textView = findViewById(R.id.menu);
                                    textView.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(ScoreListActivity.this)
                                            .setMessage("削除する試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();
                                }else{
                                    Intent intent = new Intent(
                                            getApplicationContext(),
                                            ScoreListDeleteActivity.class);
                                    startActivity(intent);
                                }
                                break;
                            // Same rule as delete: the copy screen opens only when at least one
                            // game has been loaded.
                            case R.id.match_copy:
                                if(score_list == null || score_list.length() == 0){
                                    final TextView textView = findViewById(R.id.menu);
                                    textView.setVisibility(View.VISIBLE);
                                    new AlertDialog.Builder(ScoreListActivity.this)
                                            .setMessage("コピーする試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();
                                }else{

                                    Intent intent = new Intent(
                                            getApplicationContext(),
                                            ScoreListCopyActivity.class);
                                    startActivity(intent);
                                }
                                break;
                        }
                        return true;
                    }
                });

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menuitem) {
                        menu.setBackgroundResource(R.drawable.up);
                    }
                });
                //displaying the popup
                popup.show();
            }
        });
    }

    private void loadContactsScoreList(final String search_text) {
        new AsyncTask<Void, Void, Boolean>() {
            // This load's rows. They replace scoreList only in onPostExecute, on the UI thread,
            // so getView and the row tap never read a list that a load is refilling.
            final ArrayList<HashMap<String, String>> games = new ArrayList<HashMap<String, String>>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(final Void... arg0) {

                DataHolder holder = DataHolder.getInstance();
                // The team is read from DataHolder on every load, so a team change is picked up by
                // the next fetch.
                int team_id = holder.getTeamId();
                String team_name = holder.getTeamName();

                Context context = getApplicationContext();
                // A null response means the request failed and takes the failure branch, which
                // leaves this screen.
                String jsonStr = HttpHelper.getContactsScoreList(context, team_id, search_text);

                if (jsonStr != null) {
                    try {
                        // The raw response is cached in DataHolder before parsing, so DataHolder
                        // holds the new string even if parsing later throws.
                        holder.setScoreList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        score_list = jsonObj.getJSONArray("games");
                        for (int i = 0; i < score_list.length(); i++) {
                            JSONObject game = score_list.getJSONObject(i);

                            // getString throws JSONException when a key is absent, so one
                            // incomplete game fails the whole load and triggers the
                            // MathchChangeActivity path.
                            String game_id = game.getString("game_id");
                            String game_name = game.getString("game_name");
                            String game_start_datetime = game.getString("game_date");
                            String cup_name = game.getString("cup_name");
                            String place_name = game.getString("place_name");
                            String game_opposition = game.getString("opposition_team_name");
                            String chat_db_key = game.getString("chat_room_key");
                            String score_count = game.getString("team_score");
                            String opposition_score_count = game.getString("opposition_team_score");


                            HashMap<String, String> data = new HashMap<String, String>();

                            // 検索用キーワードは省略前の名前で作る
                            String keyword = cup_name + " " + game_opposition;

                            // A name longer than 10 characters keeps its first 9 and gains an
                            // ellipsis, giving exactly 10; for example, a 12-character cup name
                            // becomes 9 characters plus "…", while a name of exactly 10 stays
                            // whole.
                            if (cup_name.length() > 10) {
                                String str = cup_name.substring(0, 9);
                                cup_name = str.concat("…");
                            }
                            // team_name lives outside the loop, so it is shortened on the first
                            // game only: a 15-character name becomes 10 characters, and since 10
                            // is not greater than 10, later games leave it unchanged.
                            if (team_name.length() > 10) {
                                String str = team_name.substring(0, 9);
                                team_name = str.concat("…");
                            }
                            if (game_opposition.length() > 10) {
                                String str = game_opposition.substring(0, 9);
                                game_opposition = str.concat("…");
                            }

                            data.put("team_name", team_name);
                            data.put("game_id", game_id);
                            data.put("game_name", game_name);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cup_name);
                            data.put("place_name", place_name);
                            data.put("game_opposition", game_opposition);
                            data.put("chat_db_key", chat_db_key);
                            data.put("score_count", score_count);
                            data.put("opposition_score_count", opposition_score_count);
                            data.put("keyword", keyword);

                            games.add(data);
                        }
                        // An empty games array still counts as success and yields an empty list.
                        return true;
                    } catch (final JSONException e) {
                        Log.e(TAG, "Couldn't get json from server.");
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    // A reload replaces the rows instead of appending to them.
                    scoreList = games;

                    ClickShowDetailMode();

                    ImageView cancel = findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                } else {
                    // Reached when the response is null or fails to parse; the team id goes to
                    // MathchChangeActivity, and this list closes.
                    DataHolder holder = DataHolder.getInstance();
                    team_id = holder.getTeamId();

                    Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                    intent.putExtra("team_id",team_id);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the score page reloads with whatever text is still in the search field.
        if (requestCode == REQUEST_CODE_SCORE_CHECK) {
            EditText ed_search = findViewById(R.id.ed_search);
            String search_text = ed_search.getText().toString();
            if (search_text != null) {
                loadContactsScoreList(search_text);
            } else {
                loadContactsScoreList("");
            }
        }
    }



    /**
     * Builds the adapter over a copy of scoreList, mapping six row keys to six views in order:
     * date, name, own team, own score, opponent score and opponent team.
     */
    private void NoneCheckBox() {

        mAdapter = new FilterableAdapter(this, new ArrayList<HashMap<String, String>>(scoreList), R.layout.score_list_item, new String[]{"game_start_datetime", "game_name", "team_name", "score_count", "opposition_score_count", "game_opposition"}, new int[]{R.id.game_start_datetime, R.id.game_name, R.id.place1, R.id.point1, R.id.point2, R.id.place2}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                HashMap<String, String> data = scoreList.get(position);

                // Integer.valueOf throws NumberFormatException on a non-numeric score, which ends
                // getView with an uncaught exception for that row.
                Integer score_count = Integer.valueOf(data.get("score_count"));
                Integer opposition_score_count = Integer.valueOf(data.get("opposition_score_count"));

                TextView tv_myteamcount = view.findViewById(R.id.point1);
                TextView tv_oppteamcount = view.findViewById(R.id.point2);
                // 自チームのスコアと相手スコアの色付け
                if (score_count > opposition_score_count) {
                    // 自チームの方が多い場合
                    tv_myteamcount.setTextColor(Color.parseColor("#f52035"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#0f59ed"));
                } else if (score_count < opposition_score_count) {
                    // 自チームの方が少ない場合
                    tv_myteamcount.setTextColor(Color.parseColor("#0f59ed"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#f52035"));
                } else {
                    // 同点の場合
                    tv_myteamcount.setTextColor(Color.parseColor("#000000"));
                    tv_oppteamcount.setTextColor(Color.parseColor("#000000"));
                }

                return view;
            }
        };

    }

    //詳細モードクリック
    private void ClickShowDetailMode() {

        // This mode hides the bottom bar before attaching the freshly built adapter.
        findViewById(R.id.bottomlayout1).setVisibility(View.GONE);
        NoneCheckBox();
        ListView listView = findViewById(R.id.score_list_itemlist);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes scoreList directly, which matches the adapter's rows, since
                // a reload replaces both together on the UI thread.
                String game_id = scoreList.get(position).get("game_id");

                if (!copy_status) {

                    Intent intent = new Intent(getApplicationContext(), ScoreCheckActivity.class);
                    intent.putExtra("game_id", game_id);
                    // Started for a result so that onActivityResult can reload the list with the
                    // current search when the user comes back.
                    startActivityForResult(intent, REQUEST_CODE_SCORE_CHECK);

                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Finishes directly without calling super.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Any return to this screen, for example from the delete or copy screens, reloads the list
        // with an empty search text, whatever the search field holds.
        loadContactsScoreList("");
    }
    public static ScoreListActivity getInstance(){
        return instance;
    }
}
