/*
 * Shows one game's score page in a WebView, addressed by the team id from DataHolder, the game id
 * from the Intent, and the access token stored in login preferences. onResume reloads the page
 * each time with the cache cleared and the view transparent, and a client fades it in 300 ms after
 * loading finishes. The running button opens RunningActivity for the same game, and the back label
 * finishes the screen.
 */
package com.calnenix.score.basketballscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class ScoreCheckActivity extends Activity {


    private WebView mWebView;
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    public static final String EXTRA_QUATER = "quater" ;
    public static final String ACCESS_TOKEN = "access_token";
    private String mUrl;

    public static final String TAG = ScoreCheckActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scorecheck);

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());



        // This client replaces the one set just above, and only onPageFinished is overridden, so
        // links still load inside this WebView through the default URL handling.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 読み込み完了後、少し待ってから表示する
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been destroyed within the delay.
                        if (mWebView != null) mWebView.setAlpha(1);
                    }
                }, 300);
            }
        });



        SharedPreferences pref = getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // The token is read from preferences each time the screen is created, not from the Intent
        // as on the insert screen.
        String pref_accessToken = pref.getString("accessToken", "");



        DataHolder holder = DataHolder.getInstance();
        int team_id = holder.getTeamId();
        // Declared final so that the running button's listener can capture it and pass it on as
        // the same extra key.
        final String game_id = getIntent().getStringExtra(EXTRA_GAME_ID);

        mUrl = "https://scorebook.example/service/webview/score/index.php?team_id=" + team_id + "&game_id=" + game_id + "&access_token=" + pref_accessToken;

        Button btn_running = findViewById(R.id.running_btn);
        btn_running.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RunningActivity.class);
                intent.putExtra(EXTRA_GAME_ID, game_id);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page reloads on every resume without checking focus, so it is fetched again after
        // returning from RunningActivity.
        if(mWebView != null){
            // ロード中の画面が見えないように透明にしておく
            mWebView.clearCache(true);
            mWebView.setAlpha(0);
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onPause() {
        if(mWebView != null){
            // Stops an in-flight load while the screen is hidden; onResume starts a fresh one.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mWebView != null){
            // Clients are removed before destroy, and the field is nulled so the delayed fade-in
            // runnable skips a destroyed view.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        // KITKAT以上であることを確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Enables DevTools debugging for all WebViews in the process.
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
