/*
 * Runs the screen for registering a new basketball match or editing an existing one. onCreate
 * fills the form from Intent extras and the DataHolder singleton, then wires the date picker, time
 * picker and save button. Saving checks connectivity and required fields, then starts an
 * AsyncTask: it reads the form on the UI thread, sends the data and filtered lineups through
 * HttpHelper on a worker thread, and closes or redirects screens on success. The copy_status and
 * score_list_status fields, set once in onCreate, steer the title, the toggle, which lineups are
 * sent and where the screen goes after saving.
 */
package com.calnenix.score.basketballscore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Holds two Intent extras as fields because they are read after onCreate returns, by the save task
 * and by onResume; every other extra is captured by the anonymous listeners as a local.
 */
public class MatchRegisterActivity extends Activity {

    private static final int INVALID = -1;
    /**
     * Null when the extra is absent, so every use either checks for null or calls "1".equals. "1"
     * means copying a game into a new one: the date and time are reset to now, and the temporary
     * lineups are sent instead of the regular ones. "0" on a new game clears both lineups.
     */
    private String copy_status = "";
    /**
     * Only "1" has an effect. After a successful save it closes the two score list screens and
     * opens the match list instead of just finishing this screen.
     */
    private String score_list_status = "";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // All extras arrive as strings. basketball_game_3pt is compared with "0" below, and any
        // other non-null value turns the toggle on.
        final Intent my_intent = getIntent();
        final String game_name = my_intent.getStringExtra("game_name");
        String cup_name = my_intent.getStringExtra("cup_name");
        String game_start_datetime = my_intent.getStringExtra("game_start_datetime");
        final String place_name = my_intent.getStringExtra("place_name");
        final String game_opposition = my_intent.getStringExtra("game_opposition");
        final String opposition_team_abbr = my_intent.getStringExtra("opposition_team_abbr");
        final String basketball_game_3pt = my_intent.getStringExtra("basketball_game_3pt");
        copy_status = my_intent.getStringExtra("copy_status");
        String update_status = my_intent.getStringExtra("update_status");
        score_list_status = my_intent.getStringExtra("score_list_status");

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_matchregister);

        final EditText ed_game_name = findViewById(R.id.game_name);
        ed_game_name.setText(game_name);

        final EditText ed_cup_name = findViewById(R.id.cup_name);
        ed_cup_name.setText(cup_name);

        // Expects a value with the date and time separated by a space, such as one built from the
        // "yyyy/MM/dd HH:mm" pattern used below. parts[0] goes to the date field and parts[1] to
        // the time field.
        if (game_start_datetime != null) {
            String[] parts = game_start_datetime.split(" ");
            String date = parts[0];
            String time = parts[1];

            final EditText ed_date = findViewById(R.id.spinner1);
            ed_date.setText(date);

            final EditText ed_time = findViewById(R.id.spinner2);
            ed_time.setText(time);
        }

        // The own team's id, name and abbreviation come from the shared DataHolder rather than the
        // Intent, so these fields show whichever team the holder currently holds. team_id is also
        // passed on to the member choice screen.
        final DataHolder holder = DataHolder.getInstance();
        final int team_id = holder.getTeamId();
        String team_name = holder.getTeamName();
        String team_abbr = holder.getTeamAbbr();

        final EditText ed_team_name = findViewById(R.id.team_name);
        ed_team_name.setText(team_name);

        final EditText ed_team_abbr = findViewById(R.id.team_abbr);
        ed_team_abbr.setText(team_abbr);

        final EditText ed_place_name = findViewById(R.id.place_name);
        ed_place_name.setText(place_name);

        final EditText ed_game_opp = findViewById(R.id.game_opposition);
        ed_game_opp.setText(game_opposition);

        final EditText ed_game_abbr = findViewById(R.id.opposition_team_abbr);
        ed_game_abbr.setText(opposition_team_abbr);

        final SettingsToggle toogle = findViewById(R.id.toogle_btn);

        // A non-null game_name marks an existing game, which opens in edit mode. Without it the
        // screen starts as a new registration.
        if (game_name != null) {

            final TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText("試合編集");

            if (copy_status != null) {

                //　コピーして新規登録する場合
                if (copy_status.equals("1")) {

                    tv_title.setText("新規試合登録");

                    // 本日日付で自動入力する場合
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    Calendar cal = Calendar.getInstance();
                    String now_text = dateFormat.format(cal.getTime());

                    // スペースで分割した配列
                    if (now_text != null) {
                        String[] parts = now_text.split(" ");
                        String date = parts[0];
                        String time = parts[1];

                        final EditText ed_date = findViewById(R.id.spinner1);
                        ed_date.setText(date);

                        final EditText ed_time = findViewById(R.id.spinner2);
                        ed_time.setText(time);
                    }

                    // The toggle ends up on unless the extra is exactly "0".
                    toogle.setChecked(!basketball_game_3pt.equals("0"));

                } else {
                    tv_title.setText("試合編集");
                    toogle.setChecked(!basketball_game_3pt.equals("0"));
                }
            }
        }  else {

            final TextView tv_title = findViewById(R.id.tv_title);
            tv_title.setText("新規試合登録");

            // For a new game, copy_status "0" resets both lineups in the holder. Judging by
            // doInBackground, the boolean false selects the own team and true selects the
            // opposition.
            if (copy_status != null) {
                if (copy_status.equals("0")) {
                    // DataHolderの両チームメンバーを初期化
                    holder.setLineups(null, false);
                    holder.setLineups(null, true);

                    toogle.setChecked(true);
                }
            }

            // The toggle may be set several times in this branch, and the last write wins. If
            // update_status is non-null and copy_status is "0", the final state is on. Otherwise
            // it follows the 3pt extra, or is on when that extra is absent.
            if (basketball_game_3pt != null) {
                toogle.setChecked(!basketball_game_3pt.equals("0"));
            } else {
                toogle.setChecked(true);
            }

            if (update_status != null) {
                if (copy_status != null) {
                    if (copy_status.equals("0")) {
                        // DataHolderの両チームメンバーを初期化
                        holder.setLineups(null, false);
                        holder.setLineups(null, true);

                        toogle.setChecked(true);
                    }
                }
            } else {
                if (basketball_game_3pt != null) {
                    toogle.setChecked(!basketball_game_3pt.equals("0"));
                } else {
                    toogle.setChecked(true);
                }
            }
        }

        // The warning view is shown while the holder has no own-team lineup. onResume repeats this
        // check, so the view is refreshed every time the screen returns to the foreground.
        if (holder.getLineups(false) == null) {
            final TextView tv_member = findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.VISIBLE);
        } else {
            final TextView tv_member = findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.GONE);
        }

        //　戻るボタン押下処理
        TextView tvmodoru = findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Spinnerでの、日付・時間選択
        final EditText dateSpinner = findViewById(R.id.spinner1);
        // Returning true consumes every touch, so the date EditText never takes focus or opens a
        // keyboard. The picker is opened only on ACTION_UP, so one tap opens one dialog instead of
        // one per move event.
        View.OnTouchListener Spinner_OnTouch = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePickerDialog(v);
                }

                return true;
            }
        };
        // Only the D-pad center key opens the picker. Other keys return false and keep their
        // normal handling.
        View.OnKeyListener Spinner_OnKey = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    showDatePickerDialog(v);
                    return true;
                }

                return false;
            }
        };

        dateSpinner.setOnTouchListener(Spinner_OnTouch);
        dateSpinner.setOnKeyListener(Spinner_OnKey);

        final EditText timeSpinner = findViewById(R.id.spinner2);

        timeSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the current hour and minute in 24-hour mode. The chosen
                // time is zero-padded, so hour 9 and minute 5 become "09:05".
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;

                mTimePicker = new TimePickerDialog(MatchRegisterActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        timeSpinner.setText( String.format("%02d:%02d", selectedHour, selectedMinute) );
                    }
                }, hour, minute, true);

                mTimePicker.setTitle("時間選択");
                mTimePicker.show();

            }
        });

        // One builder is reused for every validation alert. Each failed save sets the message and
        // button again before create() builds a new dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 保存ボタン押下処理
        final Button btn_save  = findViewById(R.id.save_btn);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText tv_game_name = findViewById(R.id.game_name);
                EditText tv_cup_name = findViewById(R.id.cup_name);
                EditText tv_place_name = findViewById(R.id.place_name);
                EditText ed_date = findViewById(R.id.spinner1);
                EditText ed_time = findViewById(R.id.spinner2);
                EditText ed_opp_game = findViewById(R.id.game_opposition);
                EditText ed_opp_abbr = findViewById(R.id.opposition_team_abbr);

                final String gamename = tv_game_name.getText().toString();
                String cupname = tv_cup_name.getText().toString();
                String placename = tv_place_name.getText().toString();
                String date = ed_date.getText().toString();
                String time = ed_time.getText().toString();
                String oppgame = ed_opp_game.getText().toString();
                String oppabbr = ed_opp_abbr.getText().toString();

                //////////////////////////////
                // 入力チェック
                //////////////////////////////

                //　通信チェック
                if (! isNetworkAvailable()) {

                    // ダイアログでメッセージを表示
                    new AlertDialog.Builder(MatchRegisterActivity.this)

                            .setMessage("インターネット接続がオフラインのようです。")

                            .setCancelable(false)

                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

                } else {

                        // 必須入力チェック
                        boolean isNotEnough = false;

                        String errorMsg = "";

                        // All seven editable fields are required, and any empty one produces the
                        // same single message. The own team's name and abbreviation fields are not
                        // part of this check.
                        if (TextUtils.isEmpty(gamename) || TextUtils.isEmpty(cupname) || TextUtils.isEmpty(placename) ||
                                TextUtils.isEmpty(date) || TextUtils.isEmpty(time) || TextUtils.isEmpty(oppgame) ||
                                TextUtils.isEmpty(oppabbr) ) {
                            errorMsg += "・情報を正しく入力してください。\n";

                        }

                        // エラーメッセージを表示
                        if (!errorMsg.isEmpty()) {
                            isNotEnough = true;
                        }

                        if (isNotEnough) {
                            //　アラートダイアログ出力

                            builder.setMessage(errorMsg)
                                    .setCancelable(false)

                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            final AlertDialog alert = builder.create();
                            alert.show();

                        } else {

                            // update_status "1" sends an update request. A null update_status
                            // always sends a new save, with or without copy mode, because the
                            // choice of temporary or regular lineups is made inside the task from
                            // copy_status.
                            if (update_status != null) {
                                if (update_status.equals("1")) {
                                    // The button is disabled before the task starts so a second
                                    // tap cannot start a parallel request. onPostExecute enables
                                    // it again whatever the outcome.
                                    btn_save.setEnabled(false);
                                    loadContactsSave(true);
                                }
                            } else {
                                if ("1".equals(copy_status)) {
                                    btn_save.setEnabled(false);
                                    loadContactsSave(false);
                                } else {

                                    btn_save.setEnabled(false);
                                    loadContactsSave(false);
                                }
                            }

                            //　試合一覧の再読込フラグを立てる
                            SharedPreferences prefer = getSharedPreferences("match_list_refresh_flg", MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefer.edit();
                            editor.putInt("refresh_flg", 1);
                            editor.commit();
                        }
                }
            }
        });

        // 成員選択ボタン
        Button btn_member_choice = findViewById(R.id.member_choice_myteam);
        btn_member_choice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The member choice screen receives the team id, plus copy_status "1" only in copy
                // mode. In every other mode no copy_status extra is sent.
                Intent intent = new Intent(getApplicationContext(), MemberChoiceActivity.class);
                if (copy_status != null) {
                    if (copy_status.equals("1")) {
                        intent.putExtra("copy_status", "1");
                    }
                }

                intent.putExtra("team_id", team_id);
                //メンバー選択画面に遷移
                startActivity(intent);
            }
        });
    }

    /**
     * Returns null rather than an empty list for a null or empty array. Otherwise it converts the
     * array with JsonHelper and keeps only entries whose lineup_uniform_number is a Number. For
     * example, entries with 4, "7" and no number yield only the entry with 4.
     */
    private List<Map<String, Object>> filter(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }

        List<Map<String, Object>> from = JsonHelper.toMapList(array);
        List<Map<String, Object>> to = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : from) {
            Object number = map.get("lineup_uniform_number");
            if (number instanceof Number) {
                to.add(map);
            }
        }
        return to;
    }

    // DatePicker起動
    public void showDatePickerDialog(View v) {
        // Shows DatePickerFragment through the framework fragment manager under the tag "Date".
        // Both the touch and the key listener call this method.
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "Date");
    }

    // 試合データを保存・更新する。
    private void loadContactsSave(final boolean update){
        // update selects HttpHelper.getContactsMatchUpdate, and false selects
        // getContactsMatchSave. copy_status then decides which lineups go with the request.
        final Button btn_save  = findViewById(R.id.save_btn);
        // 送受信の処理は非同期にする
        new AsyncTask<Void, Void, Boolean>() {

            // These fields are written in onPreExecute on the UI thread and read in
            // doInBackground. AsyncTask runs the two in that order, so the form is read only once,
            // before any network work.
            String game_name;
            String cup_name;
            String place_name;
            String opposition_team_name;
            String opposition_team_abbr;
            String game_date;
            String opposition_team_id;
            Integer basketball_game_3pt;
            String error_status = "";
            /**
             * 前処理. UIスレッドから呼び出す.
             */
            @Override
            protected void onPreExecute(){
                btn_save.setEnabled(false);
                super.onPreExecute();

                EditText tv_game_name = findViewById(R.id.game_name);
                EditText tv_cup_name = findViewById(R.id.cup_name);
                EditText tv_place_name = findViewById(R.id.place_name);
                EditText ed_date = findViewById(R.id.spinner1);
                EditText ed_time = findViewById(R.id.spinner2);
                EditText ed_opp_game = findViewById(R.id.game_opposition);
                EditText ed_opp_abbr = findViewById(R.id.opposition_team_abbr);
                final Checkable st_3pt = findViewById(R.id.toogle_btn);

                game_name = String.valueOf(tv_game_name.getText());
                cup_name = String.valueOf(tv_cup_name.getText());
                place_name = String.valueOf(tv_place_name.getText());
                String date = String.valueOf(ed_date.getText());
                String time = String.valueOf(ed_time.getText());

                Log.d("****Time****", String.valueOf(time));

                // Whitespace is stripped only from the time, so " 10 : 30" becomes "10:30".
                // game_date keeps a single space between date and time, the same layout onCreate
                // splits when the game is edited later.
                String time_no_space = time.replaceAll("\\s+", "");

                game_date = date + " " + time_no_space;

                opposition_team_name = String.valueOf(ed_opp_game.getText());
                opposition_team_abbr = String.valueOf(ed_opp_abbr.getText());

                // The toggle state is sent as an Integer: 1 when checked, 0 otherwise.
                basketball_game_3pt = st_3pt.isChecked() ? 1 : 0;
            }

            /**
             * メイン処理（非同期）. 別スレッドで実行される.
             */
            @Override
            protected Boolean doInBackground(Void... params) {

                DataHolder holder = DataHolder.getInstance();
                // Each of the four holder arrays goes through filter, so any of these lists may be
                // null when the holder has nothing. false means own team and true means
                // opposition. The temporary variants are used only when copy_status is "1".
                final List<Map<String, Object>> lineups = filter(holder.getLineups(false));
                final List<Map<String, Object>> lineups_temporary = filter(holder.getLineupsTemporary(false));
                final List<Map<String, Object>> opposition_lineups = filter(holder.getLineups(true));
                final List<Map<String, Object>> opposition_lineups_temporary = filter(holder.getLineupsTemporary(true));

                String jsonStr;

                Context context = getApplicationContext();

                // Update and save follow the same rule: copy_status "1" sends the temporary
                // lineups, and any other value, including null, sends the regular ones.
                if (update) {

                    if (copy_status != null) {
                        if (copy_status.equals("1")) {
                            jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name,
                                    place_name, game_date, opposition_team_name,
                                    opposition_team_abbr, basketball_game_3pt, lineups_temporary, opposition_lineups_temporary);
                        } else {
                            jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name,
                                    place_name, game_date, opposition_team_name,
                                    opposition_team_abbr, basketball_game_3pt, lineups, opposition_lineups);
                        }
                    } else {
                        jsonStr = HttpHelper.getContactsMatchUpdate(context, game_name, cup_name,
                                place_name, game_date, opposition_team_name,
                                opposition_team_abbr, basketball_game_3pt, lineups, opposition_lineups);
                    }
                } else {
                    if ("1".equals(copy_status)) {
                        jsonStr = HttpHelper.getContactsMatchSave(context, game_name, cup_name,
                                place_name, game_date, opposition_team_name,
                                opposition_team_abbr, basketball_game_3pt, lineups_temporary, opposition_lineups_temporary);
                    } else {
                        jsonStr = HttpHelper.getContactsMatchSave(context, game_name, cup_name,
                                place_name, game_date, opposition_team_name,
                                opposition_team_abbr, basketball_game_3pt, lineups, opposition_lineups);
                    }
                }

                boolean status = false;


                // The string result is checked for "40025" before the null check. error_status
                // records that case so onPostExecute can pick the matching toast. Any other
                // non-null string counts as success.
                if("40025".equals(jsonStr)){
                    // メンバーが試合ルール初期人数を満たしていない
                    error_status = "40025";

                    status = false;
                } else {
                    if (jsonStr == null) {
                        // エラーが返ってきた。
                        status = false;
                    } else {
                        status = true;
                    }
                }

                return status;

            }

            /**
             * 後処理．UIスレッドから呼び出される
             * 非同期処理の返り値を表示
             */
            @SuppressLint("WrongConstant")
            @Override
            protected void onPostExecute(Boolean result) {
                // Re-enabling the button here covers both success and failure, pairing with the
                // disable before execute.
                super.onPostExecute(result);
                btn_save.setEnabled(true);

                if (result) {

                    // Only the score-list path runs this block. It finishes both score list
                    // screens through their static instances, then posts the navigation to the
                    // main looper. The match list is started and this screen finished after
                    // onPostExecute returns.
                    if (score_list_status != null) {
                        if (score_list_status.equals("1")) {

                            ScoreListCopyActivity.getInstance().finish();
                            ScoreListActivity.getInstance().finish();

                            // 非同期にインテント実行
                            Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MatchRegisterActivity.this, MatchListActivity.class);
                                    startActivity(intent);

                                    MatchRegisterActivity.this.finish();
                                }
                            };
                            mainHandler.post(myRunnable);

                        }
                    } else {

                        // Outside the score-list path, any open MatchListCopyActivity is finished
                        // before this screen closes. The null check skips it when no instance
                        // exists.
                        if (MatchListCopyActivity.getInstance() != null) {
                            MatchListCopyActivity.getInstance().finish();
                        }

                        MatchRegisterActivity.this.finish();
                    }

                } else {
                    // Picks the failure toast. The "40025" code gets its own message, and every
                    // other failure, such as a null response, gets the generic connection message.
                    if("40025".equals(error_status)){
                        //　出場人数が不足してる場合
                        Toast.makeText(getApplicationContext(), "出場人数が不足しています。試合ルールの出場人数以上の選手登録を行なってください。", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataHolder holder = DataHolder.getInstance();
        // onResume also runs right after onCreate, so this repeats the check made there on first
        // display.
        if (holder.getLineups(false) == null) {
            final TextView tv_member = findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.VISIBLE);
        } else {
            final TextView tv_member = findViewById(R.id.notenough_member);
            tv_member.setVisibility(View.GONE);
        }

        // In copy mode the temporary own-team lineup decides the warning's visibility and
        // overrides the result of the regular lineup check above.
        if (copy_status != null) {
            if (copy_status.equals("1")) {

                if (holder.getLineupsTemporary(false) == null) {
                    final TextView tv_member = findViewById(R.id.notenough_member);
                    tv_member.setVisibility(View.VISIBLE);
                } else {
                    final TextView tv_member = findViewById(R.id.notenough_member);
                    tv_member.setVisibility(View.GONE);
                }
            }
        }

    }

    // ネットワーク接続の有無を確認
    private boolean isNetworkAvailable() {
        // Returns false when there is no active network at all (a null NetworkInfo) or when the
        // active network is not connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
