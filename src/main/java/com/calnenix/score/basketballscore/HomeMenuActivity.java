/*
 * Shows the home menu, works out which of the logged-in user's teams is current, and opens other
 * screens from its buttons. Team ID and name persist in preferences. onCreate reads them and
 * matches them against the profile JSON already in DataHolder; onStart fetches the profile again
 * in the background and repeats the match. A user with one team gets that team. With several teams
 * the saved ID must match one of them; otherwise mTeamId becomes INVALID and the team-selection
 * screen opens, and its result is saved and copied to DataHolder.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMenuActivity extends Activity {
    Handler mHandler = new Handler();//ハンドラーの生成

    /**
     * Raw profile response, written by the background task in loadContactsProfile.
     */
    private String jsonProfile;

    private static final String PREF_NAME = "login_data_prefer";
    private static final String PREF_KEY_TEAM_NAME = "my_team_name";
    private static final String PREF_KEY_TEAM_ID = "my_team_id";
    private static final int INVALID = -1;

    private String mTeamAbbr;
    private String mTeamName;
    private int mTeamId = INVALID;
    // チーム選択画面へ遷移の際のリクエストコード
    public static final int REQUEST_CODE_TEAM_SELECT = 1;

    /**
     * Number of teams in the last parsed profile; reset to 0 when parsing fails.
     */
    private int count = 0;
    private boolean flag = true;

    private static final int SPLASH_TIME = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_homemenu);

        SharedPreferences prefer = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // 共有データ読み込み
        mTeamId = prefer.getInt(PREF_KEY_TEAM_ID, INVALID);
        mTeamName = prefer.getString(PREF_KEY_TEAM_NAME, null);

        DataHolder dh = DataHolder.getInstance();
        String loginResult = dh.getUserProfile();

        // If the stored profile is not a JSON object with a "teams" array, the catch runs and the
        // team read from preferences is kept.
        if (loginResult != null) {
          android.util.Log.d("@@@@HomeMenu@@@@",loginResult);
          try {
            JSONObject obj = new JSONObject(loginResult);
            JSONArray jaTeams = obj.getJSONArray("teams");
            count = jaTeams.length();

            // チーム情報が複数ある場合にのみ対象データを抽出
            boolean identified = false;
            // For example, saved ID 7 with teams [3,7] selects team 7, and saved ID 9 finds no
            // match and becomes INVALID. A single team 3 is selected even if the saved ID was 9.
            for (int i = 0; i < count; i++) {
              JSONObject team = jaTeams.optJSONObject(i);

              // 登録チーム数が１つのみの場合は １つのチームに対して確定
              int team_id = team.optInt("team_id");
              if (count > 1) {

                // チームIDを利用してどのチームが対象か判定、一致するチームのみ抽出
                if (mTeamId != team_id) {
                  continue;
                }
              } else {
                mTeamId = team_id;
              }

              // optString returns an empty string for a missing key, so name and abbreviation are
              // never null after a match.
              mTeamName = team.optString("team_name");
              mTeamAbbr = team.optString("team_abbr");

              identified = true;
              break;
            }
            if (!identified) {
              // ここまで進んだ場合は登録されているチームのパターンが合致しなかった
              // 別ユーザーがログインで情報が変わった場合がこの処理通過
              mTeamId = INVALID;
            }
          } catch (JSONException e) {
            e.printStackTrace();
            count = 0;
          }
        }

        android.util.Log.d("!!!!HomeTeamId",String.valueOf(mTeamId));
        // Saves whatever mTeamId now holds back to preferences, INVALID included, before the
        // buttons are wired.
        showTeam();

        //新規登録ボタン処理
        ImageView imgreg = findViewById(R.id.register);
        imgreg.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplication(), MatchListActivity.class);
                startActivity(intent);
            }
        });

        //スコア表ボタン処理
        ImageView imgscore = findViewById(R.id.score);
        imgscore.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplicationContext(), ScoreListActivity.class);
                startActivity(intent);
            }
        });

        //選手ボタン処理
        ImageView imgplayer = findViewById(R.id.player);
        imgplayer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplicationContext(), PlayerListActivity.class);
                // May pass INVALID when no team has been settled yet.
                intent.putExtra("team_id", mTeamId);
                startActivity(intent);
            }
        });

        //ヘルプボタン処理
        ImageView imghelp = findViewById(R.id.help);
        imghelp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
            }
        });

        //その他ボタン処理
        ImageView imgother = findViewById(R.id.other);
        imgother.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplicationContext(), OtherActivity.class);
                startActivity(intent);
            }
        });

        //試合中ボタン処理
        ImageView imgoperate = findViewById(R.id.operate);
        imgoperate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理

                Intent intent = new Intent(getApplicationContext(), OperateActivity.class);
                startActivity(intent);
            }
        });

        // 試合紐付けボタン処理
        TextView tv_match_change = findViewById(R.id.match_change);
        tv_match_change.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // ボタンを押したときの処理
                Intent intent = new Intent(getApplicationContext(), MathchChangeActivity.class);
                intent.putExtra("team_id", mTeamId);
                // The request code routes the chosen team back through onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_TEAM_SELECT);
            }
        });

        // mTeamAbbr is not kept in preferences, so when the profile gave no match it stays null.
        // In that case DataHolder keeps its previous team values.
        if (mTeamId != INVALID)
        {
          // ログイン済の場合はこの時点でチーム情報のみDataHolderに格納
          dh.setTeamId(mTeamId);
          dh.setTeamName(mTeamName);
          dh.setTeamAbbr(mTeamAbbr);
        }
    }
    /**
     * Saves the current team to the preferences and shows its name in the header.
     */
    private void showTeam() {
        // 共有データ保存
        SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
        editor.putInt(PREF_KEY_TEAM_ID, mTeamId);
        editor.putString(PREF_KEY_TEAM_NAME, mTeamName);
        editor.apply();

        // ヘッダーのチーム名設定
        TextView tv_team_name = findViewById(R.id.team_name);
        String res_team_name = "";
        if(mTeamName != null) {
            // Names longer than 10 characters are cut to their first 9 characters plus an
            // ellipsis. A 12-character name shows 9 characters and "…", while a name of exactly 10
            // characters shows in full.
            if (mTeamName.length() > 10) {
                res_team_name = mTeamName.substring(0, 9);
                res_team_name = res_team_name.concat("…");
            } else {
                res_team_name = mTeamName;
            }
        }
        tv_team_name.setText(res_team_name);
    }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {

      case REQUEST_CODE_TEAM_SELECT:
        // On cancel nothing changes, and the next onStart fetch decides the team again.
        if(resultCode == Activity.RESULT_OK) {

          // A missing extra gives INVALID, so preferences and DataHolder stay unchanged.
          mTeamId = data.getIntExtra("team_id",INVALID);
          mTeamName = data.getStringExtra("team_name");
          mTeamAbbr = data.getStringExtra("team_abbr");

          if (mTeamId != INVALID) {

            SharedPreferences prefer = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefer.edit();
            editor.putInt(PREF_KEY_TEAM_ID, mTeamId);
            editor.putString(PREF_KEY_TEAM_NAME, mTeamName);
            editor.apply();

            // ログイン済の場合はこの時点でチーム情報のみDataHolderに格納
            DataHolder dh = DataHolder.getInstance();
            dh.setTeamId(mTeamId);
            dh.setTeamName(mTeamName);
            dh.setTeamAbbr(mTeamAbbr);

          }

          // ヘッダーのチーム名設定
          TextView tv_team_name = findViewById(R.id.team_name);
          // Sets the full name without showTeam's 10-character cut.
          tv_team_name.setText(mTeamName);
        }
        break;
    }
  }
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)  // アイコン画像の指定
                .setTitle("アプリの終了確認")         // タイトルの指定
                .setMessage("アプリを終了しますか？")  //メッセージ
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {  // ボタンの設定、匿名クラスの使用
                    public void onClick(DialogInterface dialog, int which) {
                        // finishAffinity closes this task's activities, and killProcess then ends
                        // the process, which also discards the DataHolder instance.
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .setNegativeButton("いいえ",null)
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fetch runs in the background. The one-second sleep runs on the main thread and does
        // not wait for it, so the log below shows whatever profile DataHolder holds at that
        // moment.
        loadContactsProfile();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        DataHolder dh = DataHolder.getInstance();
        android.util.Log.d("!!!!ProfileRef",String.valueOf(dh.getUserProfile()));
    }

    /**
     * Fetches the profile on every onStart, stores it in DataHolder and checks the current team
     * again; a team it settles on is saved and shown as in onCreate.
     */
    private void loadContactsProfile() {
        // ログインユーザの情報を取得する.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    jsonProfile = HttpHelper.getProfileTeamDetail(getApplicationContext());

                    // Parsing before storing means a response that does not parse skips the store,
                    // and the task returns false, so DataHolder keeps the earlier profile.
                    JSONObject jsonObject = new JSONObject(jsonProfile);
                    DataHolder dh = DataHolder.getInstance();
                    dh.setUserProfile(jsonProfile);

                    if (jsonProfile != null) {

                        try {
                            JSONObject obj = new JSONObject(jsonProfile);
                            JSONArray jaTeams = obj.getJSONArray("teams");
                            count = jaTeams.length();

                            boolean identified = false;
                            for (int i = 0; i < count; i++) {
                                JSONObject team = jaTeams.optJSONObject(i);

                                int team_id = team.optInt("team_id");

                                // チームIDを利用してどのチームが対象か判定、一致するチームのみ抽出
                                // With one team it is taken whatever the saved ID, as in onCreate.
                                if (count > 1 && mTeamId != team_id) {
                                    continue;
                                }

                                mTeamId = team_id;
                                mTeamName = team.optString("team_name");
                                mTeamAbbr = team.optString("team_abbr");


                                identified = true;
                                break;
                            }
                            // Multiple teams with no saved match reset the ID, which later sends
                            // the user to team selection.
                            if (!identified) {
                                // ここまで進んだ場合は登録されているチームのパターンが合致しなかった
                                // 別ユーザーがログインで情報が変わった場合がこの処理通過
                                mTeamId = INVALID;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            count = 0;
                        }
                    }
                } catch (Exception e) {
                    // A false result makes onPostExecute do nothing, leaving the team from
                    // onCreate in place.
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (result) {
                    android.util.Log.d("!!!!onStarttttttt",String.valueOf(mTeamId));

                    // チームIDを取得できない場合はチーム選択画面へ
                    if (mTeamId == INVALID) {

                        android.util.Log.d("!!!!LOOPCHECK",String.valueOf(mTeamId));

                        // 試合紐付けボタン処理
                        TextView tv_match_change = findViewById(R.id.match_change);
                        // Clicking the view reuses its listener, which starts the selection screen
                        // for a result.
                        tv_match_change.performClick();
                    } else {
                        // 確認できたチーム情報をDataHolderに格納
                        DataHolder dh = DataHolder.getInstance();
                        dh.setTeamId(mTeamId);
                        dh.setTeamName(mTeamName);
                        dh.setTeamAbbr(mTeamAbbr);
                        // Also writes the settled team to preferences and refreshes the header.
                        showTeam();
                    }
                }
             }
        }.execute();
    }
}
