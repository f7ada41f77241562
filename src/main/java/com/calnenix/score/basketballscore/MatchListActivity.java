/*
 * Shows the current team's games as a list that can be searched, copied, deleted and added to.
 * Each load asks HttpHelper for the team's games on a background task, using the team held in
 * DataHolder and any search text. Each game becomes a map of display strings, and
 * FilterableAdapter binds those maps to the list rows. Tapping a row stores that game's id in
 * DataHolder and opens the detail screen. The popup menu opens the copy or delete screen only if
 * the last load found games. A failed load sends the user to MathchChangeActivity and closes this
 * screen.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The UI thread and the load task share match_list and team_id. Both are written in doInBackground
 * and read by click handlers, while matchList and mAdapter change only on the UI thread.
 */
public class MatchListActivity extends Activity {
    private String TAG = ScoreListActivity.class.getSimpleName();

    FilterableAdapter mAdapter;
    public static Context contextOfApplication;

    /**
     * Starts empty in onCreate. After each successful load it is replaced whole by that load's
     * rows in onPostExecute.
     */
    ArrayList<HashMap<String, String>> matchList ;
    final ArrayList<Integer> list = new ArrayList<Integer>();


    /**
     * The raw "games" array from the last parsed response, or null before any parse. The copy and
     * delete menu items test it to decide whether to open their screens.
     */
    JSONArray match_list;
    /**
     * Filled from DataHolder in doInBackground. When a load fails, it is the value passed on to
     * MathchChangeActivity.
     */
    private Integer team_id;
    private String status_delete = "0";
    private String copy_status = "";
    boolean isPressed = true;
    HashMap<String, String> data = new HashMap<>();
    private String score_list_status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_matchlist);

        matchList = new ArrayList<>();

        // The first load sends an empty search text. The search button makes the same call with
        // the typed text, and onRestart makes it again.
        loadContactsList("");

        TextView tvtitle = findViewById(R.id.title);
        tvtitle.setText("試合リスト");

        TextView tvmodoru = findViewById(R.id.tv_modoru);
        // 戻るクリック イベント　リスナーを登録します。
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back
                finish();
            }
        });

        View bottom = findViewById(R.id.bottomlayout1);
        Button addmatch = findViewById(R.id.addmatch);

        // On this screen the add button is shown and the bottom layout is hidden.
        // ClickShowDetailMode hides that layout again after each load.
        addmatch.setVisibility(View.VISIBLE);
        bottom.setVisibility(View.GONE);

        final TextView menu = findViewById(R.id.menu);
        // The menu arrow starts as "up". It turns "down" when the popup opens and the dismiss
        // listener puts it back to "up".
        menu.setBackgroundResource(R.drawable.up);

        menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // メニュークリック イベント

                if(menu.getBackground().equals(R.drawable.up)){

                    menu.setBackgroundResource(R.drawable.down);
                }else {
                    menu.setBackgroundResource(R.drawable.down);
                }

                // The popup is anchored to the menu view and is rebuilt from R.menu.menu_example
                // on every tap.
                PopupMenu popup = new PopupMenu(MatchListActivity.this, menu);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.menu_example, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId())
                        {
                            // match_list holds the games from the last successful load. When it
                            // has no games, or no load has finished yet, a dialog is shown instead
                            // of opening the copy screen; the delete case below works the same way.
                            case R.id.match_copy:
                                // Intent to copy matches
                                if (match_list == null || match_list.length() == 0){
                                    // Makes sure the menu view is visible before the "no games"
                                    // dialog appears. The dialog's OK button only closes it.
                                    TextView menu = findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);

                                    new AlertDialog.Builder(MatchListActivity.this)
                                        .setMessage("コピーする試合がありません。")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                            }
                                        })
                                        .show();
                                }else {
                                    Intent intent = new Intent(getApplicationContext(), MatchListCopyActivity.class);
                                    startActivity(intent);
                                }

                                break;

                            case R.id.match_delete:
                                // Delete Match
                                if (match_list == null || match_list.length() == 0){
                                    TextView menu = findViewById(R.id.menu);
                                    menu.setVisibility(View.VISIBLE);

                                    new AlertDialog.Builder(MatchListActivity.this)
                                            .setMessage("削除する試合がありません。")
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            })
                                            .show();

                                }else {
                                    Intent intent = new Intent(getApplicationContext(), MatchListDeleteActivity.class);
                                    startActivity(intent);
                                }

                                break;
                            default:
                                break;
                        }
                        // Returns true for every item, known or not, so the popup treats each
                        // click as handled.
                        return true;
                    }
                });

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    public void onDismiss(PopupMenu menuitem) {
                        // dismiss クリック　イベント　リスナーを登録します。

                        menu.setBackgroundResource(R.drawable.up);

                    }
                });

                //displaying the popup
                popup.show();
            }

        });

        Button search_btn = findViewById(R.id.search);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The box is read when the button is clicked. The text goes to the server through
                // a fresh load, and the rows that come back replace the whole list rather than
                // filtering the current one.
                EditText ed_search = findViewById(R.id.ed_search);

                String search_text = ed_search.getText().toString();

                loadContactsList(search_text);

            }
        });

        addmatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                Intent intent = new Intent(getApplicationContext(), MatchRegisterActivity.class);

                // Marks the registration screen as a new game rather than a copy.
                intent.putExtra("copy_status", "0");
                startActivity(intent);
            }
        });
    }

    // 試合リストを取得します
    private void loadContactsList( final String search_text) {


        // The server call happens in doInBackground, which fills match_list and this load's own
        // games. They become matchList and the list view only in onPostExecute, so the list never
        // sees a half-filled list, nor one that a later load is refilling.
        new AsyncTask<Void, Void, Boolean>() {
            // Each task has its own list of rows. Two searches running at once therefore do not
            // mix their results.
            final ArrayList<HashMap<String, String>> games = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected Boolean doInBackground(Void... arg0) {

                // DataHolder is read on the worker thread. The team name is the same for every
                // row, because it comes from the holder and not from the response.
                DataHolder holder = DataHolder.getInstance();
                team_id = holder.getTeamId();
                String team_name = holder.getTeamName();

                Context context = getApplicationContext();

                // A null response goes straight to the failure branch and returns false.
                String jsonStr = HttpHelper.getContactsMatchList(context, team_id, search_text);

                if (jsonStr != null) {
                    try {
                        // The raw JSON is stored in DataHolder before parsing. It stays stored
                        // even if a later field turns out to be missing and the load is reported
                        // as failed.
                        holder.setMatchList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        match_list = jsonObj.getJSONArray("games");

                        // looping through all match data
                        for (int i = 0; i < match_list.length(); i++) {
                            JSONObject game = match_list.getJSONObject(i);

                            // getString throws JSONException when a key is missing. One bad game
                            // therefore fails the whole load, not just its row.
                            String game_id = game.getString("game_id");
                            String game_name = game.getString("game_name");
                            String game_start_datetime = game.getString("game_date");
                            String cup_name = game.getString("cup_name");
                            String place_name = game.getString("place_name");
                            String game_opposition = game.getString("opposition_team_name");
                            String chat_db_key = game.getString("chat_room_key");

                            // tmp hash map for single match data
                            HashMap<String, String> data = new HashMap<>();
                            String res_cup_name;
                            String res_team_name;
                            String res_opp_name;
                            String gamename;
                            String teamname;
                            String gameopposition;
                            String cupname;

                            // The keyword is built from the full cup and opponent names, before
                            // any shortening, joined by one space.
                            String keyword = cup_name + " " + game_opposition;

                            res_cup_name = cup_name;
                            // Names longer than 10 characters are cut for display. For example, a
                            // 12-character cup name keeps its first 9 characters plus "…", so 10
                            // characters show. A name of 10 characters or fewer is kept whole.
                            if (res_cup_name.length() > 10 ){
                                String str =  res_cup_name.substring(0, 9);
                                cupname = str.concat("…");

                            }else cupname = cup_name;

                            // The game name is never shortened, unlike the cup, team and opponent
                            // names.
                            gamename = game_name;

                            res_team_name = team_name;
                            if (res_team_name.length() > 10 ){
                                String str =  res_team_name.substring(0, 9);
                                teamname = str.concat("…");

                            }else teamname = team_name;

                            res_opp_name = game_opposition;
                            if (res_opp_name.length() > 10 ){
                                String str =  res_opp_name.substring(0, 9);
                                gameopposition = str.concat("…");

                            }else gameopposition = game_opposition;

                            // adding data to hash map key value pair
                            data.put("team_name", teamname);
                            // The row keeps game_id, place_name, chat_db_key and keyword even
                            // though the row layout binds only five keys. The item click handler
                            // reads game_id back from this map.
                            data.put("game_id", game_id);
                            data.put("game_name", gamename);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cupname);
                            data.put("place_name", place_name);
                            data.put("game_opposition", gameopposition);
                            data.put("chat_db_key", chat_db_key);
                            data.put("keyword", keyword);

                            // adding match to match list
                            games.add(data);
                        }
                    } catch (final JSONException e) {
                        // Any parse error ends the load as a failure, and onPostExecute then
                        // leaves the screen.
                        Log.e(TAG, "Couldn't get json from server.");

                        e.printStackTrace();
                        return false;
                    }
                } else {

                    return false;

                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);

                // A failed search also lands here. The user is sent to MathchChangeActivity, not
                // left on the old list.
                if (!result) {
                    Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                    intent.putExtra("team_id", team_id);
                    startActivity(intent);
                    finish();
                    return;

                }

                // The swap runs on the UI thread. ClickShowDetailMode then builds a new adapter
                // from this list.
                matchList = games;
                Button cancel_btn_img = findViewById(R.id.cancel);

                ClickShowDetailMode();

                // The listener is set again after every successful load. setOnClickListener
                // replaces the previous listener, so one tap still calls finish() only once.
                cancel_btn_img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {


                        finish();

                    }
                });
            }

        }.execute();

    }

    // 試合リストを表示します
    private void NoneCheckBox() {

        // The adapter gets its own copy of matchList. The next load fills its own list, and
        // matchList is replaced only on the UI thread.
        mAdapter = new FilterableAdapter(this, new ArrayList<>(matchList),
                R.layout.match_list_item, new String[] { "game_start_datetime", "cup_name", "game_name", "team_name", "game_opposition"}, new int[] {
                R.id.game_start_datetime, R.id.cup_name ,R.id.game_name,R.id.myteam_name,R.id.game_opp}) {
        };

    }

    // 試合リストを表示します
    private void ClickShowDetailMode() {

        View bottom = findViewById(R.id.bottomlayout1);

        bottom.setVisibility(View.GONE);

        NoneCheckBox();

        final ListView lv = findViewById(R.id.match_list_itemlist);

        // A new adapter is set on every load, so the list scrolls back to the top after a search
        // or reload.
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                JSONObject json_data = null;

                try {

                    // The game is read from the tapped row itself, since a load running in the
                    // background may already have replaced match_list.
                    json_data = new JSONObject((Map<?, ?>) parent.getItemAtPosition(position));

                    DataHolder holder = DataHolder.getInstance();
                    // The game id is the only data handed to the detail screen. The Intent below
                    // carries no extras, so that screen must read the id from DataHolder.
                    holder.setGameId( json_data.getString("game_id") );

                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Without the game id the detail would show the previous game.
                    return;
                }

                Intent intent = new Intent(MatchListActivity.this,
                        MatchDetailActivity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView tvtitle = findViewById(R.id.title);
        TextView menu = findViewById(R.id.menu);

        // The menu is shown only while the title reads the list title that onCreate sets.
        // Otherwise it is hidden.
        if (tvtitle.getText() == "試合リスト"){

            menu.setVisibility(View.VISIBLE);
        }else
            menu.setVisibility(View.INVISIBLE);

        // Another screen can set refresh_flg to 1 in this private preference file to ask for a
        // full reload of this screen.
        SharedPreferences pref = getSharedPreferences("match_list_refresh_flg", MODE_PRIVATE);

        Integer pref_refresh_flg = pref.getInt("refresh_flg",0);

        if (pref_refresh_flg == 1){
            // The flag is cleared with commit(), which writes it before the activity restarts. The
            // new instance then reads 0 in its own onResume and does not restart again.
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("refresh_flg",0);
            editor.commit();

            // The activity restarts with its own intent. Animations are turned off for both the
            // finish and the start, so the reload is not visible as a transition.
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
        }

    }


    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    /**
     * The hardware back button does the same as the 戻る label and simply closes the screen.
     */
    @Override
    public void onBackPressed() {
        // 戻る ボタン　クリック処理

        finish();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // On return from another screen the list is reloaded with an empty search text, so any
        // earlier search result is replaced by the full list. onResume runs after this and may
        // restart the activity as well.
        loadContactsList("");
    }
}
