/*
 * Shows a web score-edit page for inserting an entry into a game, inside a WebView whose address
 * is built in onCreate from the game id, log id, quarter and access token carried by the launching
 * Intent. onResume loads that address while the view is transparent and attaches a client that
 * fades the page in 300 ms after each load finishes. The back label does not close the screen
 * itself; it calls the page's back callback. Only when the page then navigates to an address whose
 * action parameter is "back" is the anchor parameter saved and a stop request sent in the
 * background, and the activity finishes when that request reports success. onPause stops loading,
 * and onDestroy detaches both clients and destroys the view.
 */
package com.calnenix.score.basketballscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class RunningInsertBeforeActivity extends Activity {


    /**
     * Assigned in onCreate and set to null in onDestroy; the delayed fade-in runnable checks for
     * null because it can fire after destruction.
     */
    private WebView mWebView;
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    public static final String EXTRA_QUATER = "quater" ;
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * Built once in onCreate and reloaded on each qualifying onResume, so query values stay as
     * they were at creation.
     */
    private String mUrl;
    private String game_id;
    public static final String ACTION_KEY_BACK = "back";

    public static final String TAG = ScoreCheckActivity.class.getSimpleName();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_running);

        TextView title = findViewById(R.id.title);
        title.setText("スコア編集");

        Button help = findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OperateActivity.class);
                startActivity(intent);
            }
        });

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only finish() call in this class is in loadScoreEditStop, so the screen
                // closes only after the page answers this callback with an action=back navigation.
                executeJavaScriptFunction();
            }
        });

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        WebSettings webSettings = mWebView.getSettings();
        // Built-in zoom stays on so that pinch zoom works; the branches below only hide the
        // on-screen zoom buttons.
        webSettings.setBuiltInZoomControls(true);
        // ズームは有効にしたまま、ズームボタンは表示しない
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        } else {
            // Before Honeycomb there is no setDisplayZoomControls, so the private settings field
            // is written by reflection; if that fails, the catch turns zoom off entirely.
            try {
                Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                nameField.setAccessible(true);
                nameField.set(webSettings, false);
            } catch (Exception e) {
                webSettings.setBuiltInZoomControls(false);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient());

        // getStringExtra returns null for a missing extra, and string concatenation then writes
        // the text "null" into that query value.
        game_id = getIntent().getStringExtra(EXTRA_GAME_ID);
        String pref_accessToken = getIntent().getStringExtra(ACCESS_TOKEN);
        String game_log_id = getIntent().getStringExtra(EXTRA_GAME_LOGIN_ID);
        String quater = getIntent().getStringExtra(EXTRA_QUATER);
        // insert_position is fixed at 0, and each extra is appended exactly as the Intent carried
        // it.
        mUrl = "https://scorebook.example/service/webview/score/score_edit.html?action=add&game_id=" + game_id + "&game_log_id=" + game_log_id + "&quarter=" + quater +"&insert_position=0&access_token=" + pref_accessToken;
    }


    private void executeJavaScriptFunction() {
        // evaluateJavascript exists only from KitKat; older versions run the same call by loading
        // a javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("window.webViewBackButtonCallback();", null);
        } else {
            mWebView.loadUrl("javascript:window.webViewBackButtonCallback();");
        }
    }

    /**
     * Sends the edit-stop request for game_id off the UI thread, then finishes the activity on the
     * UI thread if the result is true, or shows a connection-failure toast otherwise.
     */
    private void loadScoreEditStop() {
        Log.d("ClickLogin1", "######");
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                // The network call runs in doInBackground because Android refuses network access
                // on the main thread.
                String jsonStr = HttpHelper.getScoreEditStop(context, game_id);
                if (jsonStr == null) {
                    return true;
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状態をご確認ください。",Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is loaded only when the window lacks focus at resume time; clearCache(true)
        // also drops disk-cached files, so the page is fetched again rather than served from
        // cache.
        if (!hasWindowFocus()) {
            if(mWebView != null){
                // ロード中の画面が見えないように透明にしておく
                mWebView.clearCache(true);
                mWebView.setAlpha(0);
                mWebView.loadUrl(mUrl);
                // A new client is created on each qualifying resume and replaces the previous one.
                mWebView.setWebViewClient(webViewClient());
            }
        }

    }

    private WebViewClient webViewClient() {
        return new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                return shouldActionUrlScheme(uri);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "リンクURL: " + request.getUrl().toString());

                return shouldActionUrlScheme(request.getUrl());
            }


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
        };
    }

    /**
     * Returns true only for action=back, which stops the navigation; an address without an action,
     * or with any other action, loads normally in the WebView.
     */
    private boolean shouldActionUrlScheme(Uri uri) {
        boolean result = false;
        String actionKey = uri.getQueryParameter("action");
        String anchor = uri.getQueryParameter("anchor");

        Log.d(TAG, "アクションパラメータ: " + uri.getQueryParameter("action"));
        if (actionKey != null) {
            switch (actionKey) {
                case "back":
                    SharedPreferences prefer = getApplication().getSharedPreferences("anchor",MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefer.edit();
                    editor.putString("anchor", anchor);
                    // commit writes synchronously, so the anchor is already stored before
                    // loadScoreEditStop can finish the activity.
                    editor.commit();

                    loadScoreEditStop();
                    result = true;
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        if(mWebView != null){
            // Halts any in-flight load while the screen is hidden; the next qualifying onResume
            // reloads the page from the start.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mWebView != null){
            // Clients are detached before destroy so no callback reaches this activity afterwards,
            // and nulling the field makes a pending fade-in runnable do nothing.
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
                // Turns on DevTools debugging for every WebView in the process, not only this one.
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
