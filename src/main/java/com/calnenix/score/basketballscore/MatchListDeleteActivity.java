/*
 * Shows the team's games as a checkable list and lets the user choose games and confirm their
 * deletion. onCreate sets up the header, buttons and search. loadContactsList then fetches the
 * games off the UI thread and parses them into display rows. On success, ClickOnCheckMode builds
 * the adapter through ShowCheckBox and wires row taps, which keep param_id (the chosen game ids,
 * as strings) in step with MyAdapter's static itemChecked list. Confirming the dialog hands
 * param_id to MyAdapter.deleteCheckItems.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListDeleteActivity extends Activity{

    /**
     * Display rows of the latest successful load, one map per game. A row position in the ListView
     * is used as an index into this list.
     */
    ArrayList<HashMap<String, String>> matchList;
    FilterableAdapter mAdapter;
    /**
     * Ids of the chosen games, as strings. An id is added only when absent and removed with every
     * copy, so it appears at most once. A new search does not clear it.
     */
    List<String> param_id = new ArrayList<String>();
    /**
     * Games array of the latest parsed answer. It is assigned on the background thread while rows
     * are built from it.
     */
    JSONArray match_list  = null;
    /**
     * Team id read from DataHolder during a load. The failure path passes it on to the next
     * screen.
     */
    private Integer team_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView. With the window title hidden, the
        // layout's own title TextView serves as the header.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchlist);
        matchList = new ArrayList<HashMap<String, String>>();
        // Starts the first load with an empty search text. The load runs asynchronously, so the
        // adapter and the row listener are set only later, in onPostExecute.
        loadContactsList("");
            // ヘッダのタイトル指定
            TextView title = findViewById(R.id.title);
            title.setText("試合削除");

            final Button ok_btn_img = findViewById(R.id.delete);
            final Button cancel_btn_img = findViewById(R.id.cancel);

        final Button addmatch = findViewById(R.id.addmatch);
            // This screen shows the delete and cancel buttons. GONE removes the add-match button
            // without leaving space for it.
            cancel_btn_img.setVisibility(View.VISIBLE);
            ok_btn_img.setVisibility(View.VISIBLE);
            addmatch.setVisibility(View.GONE);

            TextView tvmodoru = findViewById(R.id.tv_modoru);
            // The back label finishes the activity, the same as the cancel button (once a load
            // succeeds) and the system back key.
            tvmodoru.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        Button search_btn = findViewById(R.id.search);
        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search text is read at click time. Each search starts a new load that
                // replaces the rows but keeps param_id.
                EditText ed_search = findViewById(R.id.ed_search);
                String search_text = ed_search.getText().toString();
                loadContactsList(search_text);
            }
        });

            ok_btn_img.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MatchListDeleteActivity.this);
                    System.out.println("End!!");
                    // 一つも選択されていない場合
                    if (!MyAdapter.CheckItems()) {
                        // 削除対象が選択されていない場合
                        if (param_id.isEmpty()) {
                            DialogHelper.alert(MatchListDeleteActivity.this, "削除する試合を選択してください。").show();
                            // 削除対象が選択されている場合
                        } else {
                            builder.setMessage("選択した試合を削除しますか？")
                                    .setPositiveButton("はい", deleteDialogClickListener)
                                    .setNegativeButton("いいえ", deleteDialogClickListener).show();
                        }
                    // 選択されている場合はだいじょうぶです
                    } else {
                        // 選択した試合を本当に削除するか
                        builder
                                .setMessage("選択した試合を削除しますか？")
                                .setPositiveButton("はい", deleteDialogClickListener)
                                .setNegativeButton("いいえ", deleteDialogClickListener)
                                .show();
                    }
                }
            });
    }
        /**
         * Both confirmation dialogs share this listener. "Yes" passes param_id to
         * MyAdapter.deleteCheckItems; "no" only lets the dialog close.
         */
        DialogInterface.OnClickListener deleteDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // 選択したものを削除
                        MyAdapter.deleteCheckItems(param_id);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
    private void loadContactsList(final String search_text) {
        // doInBackground fetches and parses off the UI thread. onPostExecute then runs on the UI
        // thread, where views may be touched.
        new AsyncTask<Void, Void, Boolean>() {
            // This load's games. They replace matchList only in onPostExecute, on the UI thread,
            // so getView and the row listener never read a list that a load is refilling.
            final ArrayList<HashMap<String, String>> games = new ArrayList<HashMap<String, String>>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Team id and name come from the DataHolder singleton, so every row carries the
                // same own-team name.
                DataHolder holder =DataHolder.getInstance();
                team_id = holder.getTeamId();
                String team_name =holder.getTeamName();
                Context context = getApplicationContext();
                // The fetch is a blocking call, which is why it sits in doInBackground. A null
                // answer ends the load with false.
                String jsonStr = loadGames(context,team_id,search_text);
                if (jsonStr != null) {
                    try {
                        // The raw answer is stored in DataHolder before parsing, and
                        // ClickOnCheckMode later reads the game ids from it. It is stored even if
                        // the parsing below then fails.
                        holder.setMatchList(jsonStr);
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // Getting JSON Array node
                        match_list = jsonObj.getJSONArray("games");
                        for (int i = 0; i < match_list.length(); i++) {
                            JSONObject game = match_list.getJSONObject(i);
                            String game_id = game.getString("game_id");
                            String game_name = game.getString("game_name");
                            String game_start_datetime = game.getString("game_date");
                            String cup_name = game.getString("cup_name");
                            String place_name = game.getString("place_name");
                            String game_opposition = game.getString("opposition_team_name");
                            String chat_db_key =game.getString("chat_room_key");
                            // 1試合分のデータ
                            HashMap<String, String> data = new HashMap<String, String>();
                            String cupname;
                            // 大会名が１０文字を超える時
                            String res_cup_name = cup_name;
                            // Names longer than 10 characters are cut to their first 9 characters
                            // plus an ellipsis, so a shown name is at most 10 characters. For
                            // example, the 23-character "Spring Championship Cup" becomes "Spring
                            // Ch…", while a name of exactly 10 characters stays whole.
                            if (res_cup_name.length() > 10) {
                                cupname = res_cup_name.substring(0,9);
                                cupname = cupname.concat("…");
                                // 大会名が１０文字以下の時
                            } else {
                                cupname = cup_name;
                            }
                            String gamename;
                            gamename = game_name;
                            String teamname;
                            // 自分のチーム名が１０文字を超える場合
                            String res_team_name = team_name;
                            // The own team name follows the same 10-character rule. It is
                            // shortened once per game, giving the same result each time.
                            if (res_team_name.length() > 10) {
                                teamname = res_team_name.substring(0,9);
                                teamname = teamname.concat("…");
                                // 自分のチーム名が１０文字以下の時
                            } else {
                                teamname = team_name;
                            }
                            String gameopposition;
                            // 対戦相手名が１０文字を超える場合
                            String res_opp_name = game_opposition;
                            if (res_opp_name.length() > 10) {
                                gameopposition = res_opp_name.substring(0, 9);
                                gameopposition = gameopposition.concat("…");
                                // 対戦相手名が１０文字以下の時
                            } else {
                                gameopposition = game_opposition;
                            }
                            // keyword joins the full, untruncated cup and opponent names, not the
                            // shortened display values.
                            String keyword = cup_name + " " + game_opposition;
                            data.put("team_name", teamname);
                            data.put("game_id", game_id);
                            data.put("game_name", gamename);
                            data.put("game_start_datetime", game_start_datetime);
                            data.put("cup_name", cupname);
                            data.put("place_name", place_name);
                            data.put("game_opposition", gameopposition);
                            data.put("chat_db_key",chat_db_key);
                            data.put("keyword",keyword);
                            games.add(data);
                        }
                    } catch (final JSONException e) {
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
                if (result) {
                    // A new search replaces the earlier results instead of adding to them.
                    matchList = games;
                    // 削除チェックモード
                    ClickOnCheckMode();
                    // The cancel button gets its listener only after a successful load. Until then
                    // this class sets no action for it.
                    final Button cancel_btn_img = findViewById(R.id.cancel);
                    cancel_btn_img.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });

                } else {
                    // When the fetch returns null or the JSON does not parse, the screen moves on
                    // to MathchChangeActivity with the team id and closes itself, instead of
                    // showing an empty list.
                    Intent intent = new Intent(getApplicationContext(),
                            MathchChangeActivity.class);
                    intent.putExtra("team_id", team_id);
                    startActivity(intent);
                    finish();
                }
            }
        }.execute();
    }
    /**
     * The games to list, as the list API answers.
     */
    protected String loadGames(Context context, int team_id, String search_text) {
        // Whatever HttpHelper returns is passed through unchanged. doInBackground treats a null
        // result as a failed load.
        return HttpHelper.getContactsMatchList(context, team_id, search_text);
    }
    private void ClickOnCheckMode() {
        final Button ok_btn_img = findViewById(R.id.delete);
        // ShowCheckBox has to run first, because mAdapter must exist before lv.setAdapter below.
        ShowCheckBox();
        DataHolder holder = DataHolder.getInstance();
        String jsonMatchList = holder.getMatchList();
        // keyVal holds the game ids in the order of the games array stored in DataHolder. Index i
        // therefore matches row i as long as that JSON is the one matchList was built from. A
        // parse error leaves keyVal short or empty, and the loop below stops at its end.
        final ArrayList<String> keyVal = new ArrayList<String>();
        if (jsonMatchList != null) {
            Log.d("@@@@MatchList@@@@",jsonMatchList);
            try {
                JSONObject json = new JSONObject(jsonMatchList);
                JSONArray arr = json.getJSONArray("games");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject game = arr.getJSONObject(i);
                    String game_id = game.getString("game_id");
                    keyVal.add(game_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final ListView lv = findViewById(R.id.match_list_itemlist);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // getView makes the checkbox non-clickable, so the tap lands here and the toggle
                // is done by hand on the row's own checkbox.
                CheckBox cb = view.findViewById(R.id.check);
                cb.setChecked(!cb.isChecked());
                if (cb.isChecked()) {
                    MyAdapter.itemChecked.set(position, true);
                    MyAdapter.positionChecked.set(position, position);
                    // After marking the row, every checked index that keyVal covers has its id
                    // added to param_id if absent. Example: rows 0 and 2 hold ids "7" and "9".
                    // Tapping row 0 and then row 2 leaves param_id as ["7", "9"], since "7" is
                    // skipped on the second pass.
                    for(int i = 0; i < keyVal.size() && i < MyAdapter.itemChecked.size(); i++) {
                        if(MyAdapter.itemChecked.get(i) == true) {
                            Map<String, Integer> map = new HashMap<String,Integer>();
                            map.put( "game_id", Integer.valueOf(keyVal.get(i)));
                            if(!param_id.contains(keyVal.get(i)))
                                param_id.add(keyVal.get(i));
                        }
                    }
                } else {
                    if(cb.isChecked() == false) {
                        MyAdapter.itemChecked.set(position, false);
                        // Unchecking looks the id up in matchList by position and removes every
                        // copy from param_id. Ids of other rows stay.
                        String check_game_id = matchList.get(position).get("game_id");
                        while (param_id.contains(check_game_id)) {
                            param_id.remove(check_game_id);
                        }
                    }
                }
                Log.d("dfjkjkjfis", String.valueOf(param_id));
                // The delete button is enabled exactly while param_id holds an id. The CheckItems
                // branches below set that same state whichever way CheckItems answers.
                if (param_id.isEmpty()) {
                    ok_btn_img.setEnabled(false);
                    ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                } else {
                    ok_btn_img.setEnabled(true);
                    ok_btn_img.setBackgroundResource(R.drawable.delete);
                }
                if (!MyAdapter.CheckItems()) {
                    if (param_id.isEmpty()) {
                        ok_btn_img.setEnabled(false);
                        ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                    } else {
                        ok_btn_img.setEnabled(true);
                        ok_btn_img.setBackgroundResource(R.drawable.delete);
                    }
                } else {
                    if (param_id.isEmpty()) {
                        ok_btn_img.setEnabled(false);
                        ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                    } else {
                        ok_btn_img.setEnabled(true);
                        ok_btn_img.setBackgroundResource(R.drawable.delete);
                    }
                }
            }
        });
    }


    private void ShowCheckBox() {
        // The adapter gets a copy of matchList, but getView reads game_id from matchList by
        // position. Both lists have the same order, since only the next load's onPostExecute
        // replaces matchList, right before it builds the next adapter.
        mAdapter = new MyAdapter(MatchListDeleteActivity.this, new ArrayList<HashMap<String, String>>(matchList), R.layout.match_list_item_check,
                new String[] { "game_start_datetime", "cup_name", "game_name", "team_name", "game_opposition"}, new int[] {
                R.id.game_start_datetime, R.id.cup_name, R.id.game_name, R.id.myteam_name, R.id.game_opp}) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent){
                // super.getView fills the mapped text fields from the adapter's own copy of the
                // row.
                View v = super.getView(position, convertView, parent);
                String game_id = String.valueOf(matchList.get(position).get("game_id"));
                CheckBox checkBox = v.findViewById(R.id.check);
                // Because the checkbox is not clickable, taps reach the list's item click
                // listener, which keeps param_id and itemChecked in step.
                checkBox.setClickable(false);
                // A row whose id is already chosen is drawn checked again, for example after
                // scrolling, or after a search that brings the same game back.
                if(param_id.contains(game_id)) {
                    checkBox.setChecked(true);
                }
                final Button ok_btn_img = MatchListDeleteActivity.this.findViewById(R.id.delete);
                // Each drawn row refreshes the delete button from param_id, so the button reflects
                // selections kept across searches.
                if(param_id.isEmpty()) {
                    ok_btn_img.setEnabled(false);
                    ok_btn_img.setBackgroundResource(R.drawable.delete_disable);
                } else {
                    ok_btn_img.setEnabled(true);
                    ok_btn_img.setBackgroundResource(R.drawable.delete);
                }
                // The empty listener replaces any listener a recycled row view carried, so
                // checking the box by code above triggers nothing.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                });
                return v;
            }
        };
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
