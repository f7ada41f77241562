/*
 * Hosts a score-entry web page in a WebView under a sliding-up control panel, and drives a
 * basketball game's lifecycle through HttpHelper requests, each run in an AsyncTask. On create,
 * loadsGetContactsStart checks whether another user is already entering scores and closes the
 * screen if so. On resume, the page is loaded with the game id, the stored access token and the
 * three-point flag, and loadsContactsWeb reads the game status into the button labels, enabled
 * states and two mode flags. The match and quarter buttons open confirm dialogs whose listeners
 * send start or finish requests; the result handlers flip the flags, relabel the buttons and
 * reload the page. The disabledTouch listener blocks the page, and the panel listener and the
 * result handlers set or clear it.
 */
package com.calnenix.score.basketballscore;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.SimplePanelSlideListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in instance fields shared between the UI thread and AsyncTask callbacks: the
 * two mode flags, game_id and the view holder.
 */
public class SlideScoreActivity extends Activity {

    public static final String TAG = SlideScoreActivity.class.getSimpleName();
    /**
     * 試合開始
     */
    public static final int LOG_TYPE_MATCH_START    = 1;
    /**
     * ｸｫｰﾀｰ開始
     */
    public static final int LOG_TYPE_QUARTER_START  = 2;
    /**
     * ｸｫｰﾀｰ終了
     */
    public static final int LOG_TYPE_QUARTER_FINISH = 3;
    /**
     * 試合終了
     */
    public static final int LOG_TYPE_MATCH_FINISH   = 9;

    /**
     * Kept as a field so onResume can re-enable it after its click handler disabled it while
     * opening ScoreCheckActivity.
     */
    private Button				btn_score_check 		 = null;					//チェックボタン

    /** 各コントロール保持用定義 */
    private ViewHolder vh			= new ViewHolder();
    /**
     * True while the quarter button offers "end quarter". It also decides whether collapsing the
     * panel frees the page for touch. It is written by the quarter dialog, loadsContactsQuater and
     * loadsContactsWeb.
     */
    private boolean	quater_btn_end_flg 		= true;		// 0 : クォータ開始 , 1 : クォータ終了
    /**
     * Opposite sense to the quarter flag: true means the match button offers "start match", false
     * means it offers "finish match".
     */
    private boolean	match_btn_end_flg 		= true;		// 0 : 試合開始 , 1 : 試合終了

    /** 選択不可判定用（画面表示中）スライドオンリー */
    private final OnTouchListener disabledTouch = new OnTouchListener() {

        // Any touch on the page collapses the panel and returns true to consume the event, so the
        // page gets no input while this listener is attached.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            vh.sliding.setPanelState(PanelState.COLLAPSED);
            return true;
        }
    };

    /**
     * Read from DataHolder in onCreate; every request in this class sends it, and it is passed on
     * to ScoreCheckActivity.
     */
    String game_id;
    String opp_team_abbr;
    String three_pt_flg;						//3ptのチェックボタンの値
    /**
     * Written on the background thread by loadsContactsWeb; the same raw response is also stored
     * in DataHolder when it parses.
     */
    String jsonWeb;

    Intent my_intent;

    /**
     * クォーター開始/終了ダイアログ
     */
    DialogInterface.OnClickListener quaterDialogClickListener = new DialogInterface.OnClickListener() {
        // Only the positive button acts. The button is disabled and tinted until
        // loadsContactsQuater's post-execute re-enables it and clears the filter.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // サーバーへクォーター開始/終了を送信
                    vh.quarter.setEnabled(false);						//ボタン押下後はボタンを無効にする
                    vh.quarter.getBackground().setColorFilter(R.color.lightGray, PorterDuff.Mode.XOR);

                    // On the finish path the flag is cleared before the request, and the result
                    // handler restores it if the request fails. On the start path the flag stays
                    // false until success sets it.
                    if(quater_btn_end_flg){
                        // クォータ終了
                        quater_btn_end_flg = false;
                        loadsContactsQuater(LOG_TYPE_QUARTER_FINISH);
                    } else {
                        loadsContactsQuater(LOG_TYPE_QUARTER_START);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /**
     * 試合開始/終了ダイアログ
     */
    DialogInterface.OnClickListener matchDialogClickListener = new DialogInterface.OnClickListener() {
        // loadsContactsWeb runs for either button, so even "no" triggers a status refresh.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            loadsContactsWeb();
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Re-enabled by loadContactsMatch's post-execute whatever the outcome.
                    vh.match.setEnabled(false);
                    // Flag true sends start. Flag false sets it back to true and sends finish; if
                    // the finish request fails, the result handler returns the flag to false.
                    if (match_btn_end_flg){
                        loadContactsMatch(LOG_TYPE_MATCH_START);
                    } else {
                        match_btn_end_flg = true;
                        loadContactsMatch(LOG_TYPE_MATCH_FINISH);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /** Activity終了ダイアログ */
    DialogInterface.OnClickListener backDialogClickListener = new DialogInterface.OnClickListener() {
        // "Yes" sends the interrupt request; the activity closes only if that request succeeds, so
        // on failure the user stays on this screen.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // 途中離脱用Json送信実行
                    loadContactsInterrupt();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        }
    };

    /** Activity終了ダイアログ */
    DialogInterface.OnClickListener interuptDialogClickListener = new DialogInterface.OnClickListener() {
        // Closes the activity whichever dialog button is pressed.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /*
     * ＝＝＝＝＝＝＝以下、onCreate＞＞＞＞＞＞＞＞＞＞＞
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, or the framework throws.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_slidepannel);
        my_intent = getIntent();
        // DataHolderからgame_idを取得
        DataHolder holder  = DataHolder.getInstance();
        game_id = holder.getGameId();
        Log.d(TAG, "WebView start game_id!!!: " + game_id);

        // WebView
        vh.webview = findViewById(R.id.webview);
        // Script must run for the score page; a plain WebViewClient keeps link loads inside this
        // view instead of handing them to a browser.
        vh.webview.getSettings().setJavaScriptEnabled(true);
        vh.webview.setWebViewClient(new WebViewClient());
        vh.webview.setWebChromeClient(new WebChromeClient());

        // 戻るボタン
        vh.back = findViewById(R.id.tv_modoru);
        // Shows the same leave-confirmation dialog that the hardware back key shows in onKeyDown.
        vh.back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 終了コントロール
                new AlertDialog.Builder(SlideScoreActivity.this)
                        .setMessage("入力途中です、本当に戻ってもよいですか？")
                        .setPositiveButton("はい", backDialogClickListener)
                        .setNegativeButton("いいえ", backDialogClickListener)
                        .show();
            }
        });

        // 操作ボタン
        vh.help = findViewById(R.id.help);
        vh.help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OperateActivity.class);
                SlideScoreActivity.this.startActivity(intent);
            }
        });

        // スライドパネル
        vh.sliding = findViewById(R.id.sliding_layout);
        // Expanding the panel disables back and help and blocks the page. Collapsing re-enables
        // them, but frees the page only while a quarter is in progress (flag true).
        vh.sliding.setPanelSlideListener(new SimplePanelSlideListener() {
            @Override
            public void onPanelCollapsed(View panel) {
                vh.back.setEnabled(true);
                vh.help.setEnabled(true);
                // 選択可能(ドラッグ操作)
                if (quater_btn_end_flg) {
                    vh.webview.setOnTouchListener(null);
                }
            }
            @Override
            public void onPanelExpanded(View panel) {
                vh.back.setEnabled(false);
                vh.help.setEnabled(false);
                // 選択不可(ドラッグ操作)
                vh.webview.setOnTouchListener(disabledTouch);
            }
        });

        // The page starts blocked; loadsContactsWeb, a successful start or a panel collapse may
        // unblock it later.
        vh.webview.setOnTouchListener(disabledTouch);

        //スコアチェックボタンのイベント
        btn_score_check = findViewById(R.id.score_check);
        btn_score_check.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled so repeated taps don't open several ScoreCheckActivity screens;
                // onResume turns it back on.
                btn_score_check.setEnabled(false);
                Intent intent = new Intent(getApplicationContext(), ScoreCheckActivity.class);
                //game_idを次のレイアウトでも使用できるようにputExtra
                intent.putExtra("game_id", game_id);
                SlideScoreActivity.this.startActivity(intent);
            }
        });

        //Intentで送られてきたデータを取得
        three_pt_flg = my_intent.getStringExtra("three_pt_flg");
        opp_team_abbr = my_intent.getStringExtra("opp_team_abbr");

        System.out.println(three_pt_flg);
        Log.d("###OppTeamabbr", String.valueOf(opp_team_abbr));

        // クォータボタン
        vh.quarter = findViewById(R.id.quater_btn);
        // Quarter control starts disabled and tinted until the status fetch or a successful match
        // start enables it.
        vh.quarter.setEnabled(false);
        vh.quarter.getBackground().setColorFilter(R.color.lightRed, PorterDuff.Mode.XOR);


        //選手交代ボタン
        vh.substitute = findViewById(R.id.substitute_player);
        // Its click handler disables it, refreshes the status and opens SubstituteActivity;
        // onResume and the started-status branch of loadsContactsWeb enable it again.
        vh.substitute.setEnabled(true);

        //クォータボタンイベント
        vh.quarter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("Btn click!!", "button click");
                AlertDialog.Builder builder = new AlertDialog.Builder(SlideScoreActivity.this);
                //クォーター進行中なら終了確認、そうでなければ開始確認
                if(quater_btn_end_flg){
                    System.out.println("End!!");
                    builder.setMessage("クォーターを終了しますか？")
                            .setPositiveButton("はい", quaterDialogClickListener)
                            .setNegativeButton("いいえ", quaterDialogClickListener)
                            .show();
                } else {
                    System.out.println("Start!!");
                    builder.setMessage("クォーターを開始しますか？")
                            .setPositiveButton("はい", quaterDialogClickListener)
                            .setNegativeButton("いいえ", quaterDialogClickListener)
                            .show();
                }
            }
        });

        //選手の交代のイベント
        vh.substitute.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // 変更ボタンEnabled設定
                vh.substitute.setEnabled(false);
                loadsContactsWeb();
                Intent intent = new Intent(getApplicationContext(), SubstituteActivity.class);

                intent.putExtra("opp_team_abbr", opp_team_abbr);

                SlideScoreActivity.this.startActivity(intent);
            }
        });

        // 試合開始ボタン
        vh.match = findViewById(R.id.match_btn);
        // Stays disabled until loadsContactsWeb reports a preparing or started game.
        vh.match.setEnabled(false);

        //試合開始ボタンイベント
        vh.match.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d("Btn click!!", "button click");
                AlertDialog.Builder builder = new AlertDialog.Builder(SlideScoreActivity.this);
                // Only the message differs between the two branches; the listener reads the flag
                // again to pick the request.
                if (match_btn_end_flg){
                    System.out.println("Start!!");
                    builder.setMessage("試合開始しますか？")
                            .setPositiveButton("はい", matchDialogClickListener)
                            .setNegativeButton("いいえ", matchDialogClickListener)
                            .show();
                } else {
                    System.out.println("End!!");
                    builder.setMessage("本当に試合終了しますか？")
                            .setPositiveButton("はい", matchDialogClickListener)
                            .setNegativeButton("いいえ", matchDialogClickListener)
                            .show();
                }
            }
        });

        // Sends the interrupt request straight away, without the confirm dialog the back control
        // uses.
        Button interrup_btn = findViewById(R.id.interrup_btn);
        interrup_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 途中離脱用Json送信実行
                loadContactsInterrupt();
            }
        });

        // 他のユーザが入力時の確認
        // 画面起動時の通信処理
        loadsGetContactsStart();
    }

    /**
     * Re-enables the two launch buttons, which their click handlers disabled when opening another
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btn_score_check.setEnabled(true);
        vh.substitute.setEnabled(true);
        // ウィンドウがフォーカスを持っていない場合のみWebViewを再読み込みする
        if(!hasWindowFocus()) {
            SharedPreferences pref_login = getSharedPreferences("login_data_prefer", MODE_PRIVATE);
            String pref_accessToken = pref_login.getString("accessToken", "");
            // Urlにパラメータを渡す
            String url = "https://score.example/service/webview/basketball/index.html?game_id=" + game_id + "&access_token=" + pref_accessToken + "&three_pt_flg=" + three_pt_flg;
            vh.webview.clearCache(true);
            vh.webview.loadUrl(url);
            loadsContactsWeb();

        }
    }

    @Override
    protected void onDestroy() {
        // Clients are detached before destroy. Nulling the field makes the post-execute handlers
        // that test vh.webview for null return early instead of touching a destroyed view.
        if (vh.webview != null) {
            vh.webview.stopLoading();
            vh.webview.setWebChromeClient(null);
            vh.webview.setWebViewClient(null);
            vh.webview.destroy();
            vh.webview = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses an expanded panel.
        if (vh.sliding.getPanelState() == PanelState.EXPANDED) {
            vh.sliding.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Consumes the back key: collapses the panel if it is expanded, otherwise asks to confirm
     * leaving. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean state = false;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            state = true;
            if (vh.sliding.getPanelState() == PanelState.EXPANDED) {
                vh.sliding.setPanelState(PanelState.COLLAPSED);
            } else {
                // 終了コントロール
                new AlertDialog.Builder(SlideScoreActivity.this)
                        .setMessage("入力途中です、本当に戻ってもよいですか？")
                        .setPositiveButton("はい", backDialogClickListener)
                        .setNegativeButton("いいえ", backDialogClickListener)
                        .show();
            }
        }
        return state;
    }


    /**
     * 中断アクセス
     */
    private void loadContactsInterrupt() {
        // Success means HttpHelper returned a non-null body; the body itself isn't inspected. On
        // success the activity closes, otherwise a network-failure toast shows and the screen
        // stays.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getContactsInterrupt(context, game_id);
                Boolean result = false;
                if(jsonStr != null){
                    Log.d("Success!!!", "success");
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    // 終了
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 中断アクセス
     *
     */
    private void loadContactsInterruptMatch() {
        // Sends the same interrupt request as loadContactsInterrupt, but only reports failure with
        // a toast and never closes the screen.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getContactsInterrupt(context, game_id);
                Boolean result = false;
                if(jsonStr != null){
                    Log.d("Success!!!", "success");
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(!result) {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * 試合開始/終了アクセス
     */
    private void loadContactsMatch(final Integer type) {
        // The type selects the start or finish request. A non-null body whose reason phrase is
        // non-empty counts as an error: the phrase is published to the UI thread and the result is
        // false. Example: reason phrase "x" gives a long toast "x", then the interrupt request,
        // which closes the screen if it succeeds.
        new AsyncTask<Void, String, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                String jsonStr;
                if (type == LOG_TYPE_MATCH_START) {
                    jsonStr = HttpHelper.getContactsMatchStart(context, game_id);
                } else {
                    jsonStr = HttpHelper.getContactsMatchFinish(context, game_id);
                }

                Boolean result = false;
                if(jsonStr != null){
                    String err_str = HttpHelper.getReasonPhrase(jsonStr);
                    if (err_str != null && err_str.length() > 0) {
                        // エラーメッセージ表示
                        publishProgress(err_str);
                    } else {
                        Log.d("Success!!!", "success");
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                // Runs on the UI thread, so the toast and the new AsyncTask started by
                // loadContactsInterrupt are created there.
                for (String s : values){
                    if(s != null && s.length() > 0){
                        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                        // 中断アクセス
                        loadContactsInterrupt();
                    }
                }
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                //通信が終わったのでボタンを有効にする
                vh.match.setEnabled(true);
                if(result) {
                    // After a start: the button now offers finish, the quarter control unlocks,
                    // the page reloads, and touch is freed unless the panel is expanded.
                    if (type == LOG_TYPE_MATCH_START) {
                        vh.match.setText("試合終了");
                        match_btn_end_flg = false;
                        vh.quarter.setEnabled(true);
                        vh.quarter.getBackground().clearColorFilter();
                        // If the activity was destroyed during the request, the method stops here,
                        // after the flag and quarter updates but before the page calls.
                        if(vh.webview == null) return;
                        vh.webview.reload();
                        if (vh.sliding.getPanelState() != PanelState.EXPANDED) {
                            // 選択可能にするためonTouchイベントを解除
                            vh.webview.setOnTouchListener(null);
                        }
                    } else if (type == LOG_TYPE_MATCH_FINISH) {
                        // After a finish: both controls lock and the activity closes.
                        vh.match.setEnabled(false);
                        match_btn_end_flg = true;
                        vh.quarter.setEnabled(false);
                        vh.quarter.getBackground().setColorFilter(R.color.lightGray, PorterDuff.Mode.XOR);
                        finish();
                    }
                } else {
                    // 初期表示に戻す: a failed finish request sets back the flag that the dialog
                    // changed; after a failed start it already reads as before.
                    if(type == LOG_TYPE_MATCH_FINISH) {
                        match_btn_end_flg = false;
                    }
                }
            }
        }.execute();
    }
    //クォータ制御
    private void loadsContactsQuater(final Integer type) {
        // The type is the quarter start or finish code passed to the server. Success means a
        // non-null response; a status refresh is also started from the background method.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                // Web表示情報を取得する
                loadsContactsWeb();
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getContactsQuater(context, game_id, type);
                return jsonStr != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Re-enabled whatever the outcome. The tint is cleared at the end of both
                // branches, but not when the early return below is taken.
                vh.quarter.setEnabled(true);
                if(result) {
                    if(vh.webview == null) return;

                    // A start gives the "end quarter" label and flag true, and frees touch if the
                    // panel is collapsed. A finish gives the "start quarter" label and flag false
                    // and leaves the touch listener as it was. Both reload the page.
                    if (type == LOG_TYPE_QUARTER_START) {
                        vh.quarter.setText("クォーター終了");
                        quater_btn_end_flg = true;
                        if (vh.sliding.getPanelState() != PanelState.EXPANDED) {
                            // 選択可能にするためonTouchイベントを解除
                            vh.webview.setOnTouchListener(null);
                        }
                    } else if (type == LOG_TYPE_QUARTER_FINISH) {
                        vh.quarter.setText("クォーター開始");
                        quater_btn_end_flg = false;
                    }
                    vh.webview.reload();
                } else {
                    // A failed finish request sets back the flag that was cleared before sending.
                    if(type == LOG_TYPE_QUARTER_FINISH) {
                        quater_btn_end_flg = true;
                    }
                }
                vh.quarter.getBackground().clearColorFilter();
            }
        }.execute();
    }

    /**
     * 他のユーザが入力中か確認し、入力中なら画面を終了する
     */
    private void loadsGetContactsStart() {
        // Each of the two fixed response codes means another user holds the game; a match yields
        // false, a toast and finish. A null response matches neither code, so the screen stays
        // open.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                String jsonStr = HttpHelper.getContactsStart(context, game_id);
                return !("40371".equals(jsonStr) || "40372".equals(jsonStr));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(!result) {
                    Toast.makeText(getApplicationContext(), "他のユーザが入力中です", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }.execute();
    }

    /**
     * Reads the game status and progress and sets the match, quarter and substitute controls, both
     * flags and the page touch state. Each call builds a new task, so game_status and
     * game_progress start from their defaults every time.
     */
    private void loadsContactsWeb() {
        new AsyncTask<Void, Void, Boolean>(){
            private static final int GAME_STATUS_FINISHED = -1;
            private static final int GAME_STATUS_PREPARING = 0;
            private static final int GAME_STATUS_STARTED = 1;
            private static final int GAME_PROGRESS_PAUSED = 0;
            private static final int GAME_PROGRESS_PLAYING = 1;

            private int game_status = GAME_STATUS_FINISHED;
            private int game_progress = GAME_PROGRESS_PAUSED;
            private boolean isSet = true;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                jsonWeb = HttpHelper.getContactsWeb(context, game_id);
                Boolean result = true;
                // A missing body, or JSON without either integer key, makes the result false; the
                // response is stored in DataHolder only after both values parse.
                if (jsonWeb == null) {
                    // JSON情報取得失敗
                    result = false;
                } else {
                    try {
                        Log.d("@@@@jsonWeb@@@@",String.valueOf(jsonWeb));
                        JSONObject jsonObj = new JSONObject(jsonWeb);
                        game_status = jsonObj.getInt("game_status");
                        game_progress = jsonObj.getInt("game_progress");
                        DataHolder holder = DataHolder.getInstance();
                        holder.setWebInfo(jsonWeb);
                    } catch (JSONException e) {
                        Log.d("@@@@jsonWeb@@@@",String.valueOf(e));
                        e.printStackTrace();
                        result = false;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    if(vh.webview == null) return;
                    // Status 0 is preparing, 1 is started and -1 is finished; any other value
                    // leaves the controls unchanged. Example: status 1 with progress 0 takes the
                    // started branch with progress other than playing: the match offers finish,
                    // the quarter offers start, the quarter flag is false and the page is blocked.
                    switch (game_status) {
                        case GAME_STATUS_PREPARING:
                            vh.match.setText("試合開始");
                            // isSet is never changed in this task, so the match button is enabled
                            // here.
                            vh.match.setEnabled(isSet);
                            match_btn_end_flg = true;
                            // In preparation the quarter control reads "end quarter" but stays
                            // disabled and tinted until a match start enables it.
                            vh.quarter.setText("クォーター終了");
                            vh.quarter.setEnabled(false);
                            quater_btn_end_flg = true;
                            if (vh.sliding.getPanelState() != PanelState.EXPANDED) {
                                // 選択可能にするためonTouchイベントを解除
                                vh.webview.setOnTouchListener(null);
                            }
                            vh.quarter.getBackground().setColorFilter(R.color.lightGray, PorterDuff.Mode.XOR);
                            break;
                        case GAME_STATUS_STARTED:
                            vh.match.setText("試合終了");
                            vh.match.setEnabled(true);
                            match_btn_end_flg = false;
                            // Progress 1 means a quarter is running and the page is freed if the
                            // panel is collapsed; any other progress blocks the page until a
                            // quarter starts.
                            if (game_progress == GAME_PROGRESS_PLAYING) {
                                vh.quarter.setText("クォーター終了");
                                vh.quarter.setEnabled(true);
                                vh.substitute.setEnabled(true);
                                quater_btn_end_flg = true;
                                if (vh.sliding.getPanelState() != PanelState.EXPANDED) {
                                    // 選択可能にするためonTouchイベントを解除
                                    vh.webview.setOnTouchListener(null);
                                }
                            } else  {
                                vh.quarter.setText("クォーター開始");
                                vh.quarter.setEnabled(true);
                                vh.substitute.setEnabled(true);
                                quater_btn_end_flg = false;
                                // 選択不可ためonTouchイベントを無効化
                                vh.webview.setOnTouchListener(disabledTouch);
                            }
                            vh.quarter.getBackground().clearColorFilter();
                            break;
                        // A finished game locks both controls and blocks the page; the match flag
                        // false keeps the finish label.
                        case GAME_STATUS_FINISHED:
                            vh.match.setText("試合終了");
                            vh.match.setEnabled(false);
                            match_btn_end_flg = false;
                            vh.quarter.setEnabled(false);
                            vh.quarter.getBackground().setColorFilter(R.color.lightGray, PorterDuff.Mode.XOR);
                            vh.webview.setOnTouchListener(disabledTouch);
                            break;
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }

            // Returns true only for a non-null array whose every element is a JSON object; an
            // empty array returns true.
            private boolean check(JSONArray jsr) {
                boolean result = false;
                if (jsr == null) {
                    return result;
                }
                for(int i=0; i<jsr.length(); i++) {
                    JSONObject jsb = jsr.optJSONObject(i);
                    if (jsb == null) {
                        return result;
                    }
                }
                result = true;
                return result;
            }
        }.execute();
    }

    /**
     * Enables remote debugging of WebView content for the whole app process on API 19 and up; any
     * exception is printed and ignored.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                android.webkit.WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the views found in onCreate; onDestroy nulls only webview, and the post-execute
     * handlers check that field before using any of them.
     */
    private class ViewHolder {
        WebView webview;
        Button quarter;
        Button match;
        Button substitute;
        TextView back;
        Button help;
        SlidingUpPanelLayout sliding;
    }
}
