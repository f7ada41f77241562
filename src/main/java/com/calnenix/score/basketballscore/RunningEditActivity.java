/*
 * Shows the score-edit web page for one game log entry. Its URL uses action=edit and the game id,
 * access token, game_log_id and quarter that RunningActivity passes as extras. onResume hides the
 * WebView before each load, and it is shown again 300 ms after the page finishes. Back works as a
 * round trip: the back text calls the page's webViewBackButtonCallback script. A navigation
 * carrying action=back then saves its anchor to the "anchor" preferences, which RunningActivity
 * reads when it resumes, and loadScoreEditStop sends the edit-stop request and finishes the screen
 * once a response arrives.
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

public class RunningEditActivity extends Activity {

	private WebView mWebView;
    private String game_id;

    private String mUrl;
    /**
     * These keys match the extras RunningActivity puts, including the spelling quater; the page
     * URL itself uses the parameter name quarter.
     */
    public static final String ACTION_KEY_BACK = "back";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    public static final String EXTRA_QUATER = "quater";
    public static final String TAG = ScoreCheckActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_running);

        TextView title_text = findViewById(R.id.title);
        title_text.setText("スコア編集");

        Button help = findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OperateActivity.class);
                startActivity(intent);

            }
        });

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        WebSettings webSettings = mWebView.getSettings();
        // Pinch zoom stays on with its buttons hidden; older releases flip the private field
        // instead, and if that fails zoom is turned off entirely.
        webSettings.setBuiltInZoomControls(true);//ズームコントロールを組み込む
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);//ズームコントロールを非表示
        } else{
            try {
                Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                nameField.setAccessible(true);
                // WebViewからsettingsを取得してmBuiltInZoomControlsをfalseでセット
                nameField.set(webSettings, false);
            } catch (Exception e) {
                webSettings.setBuiltInZoomControls(false);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient());
        // This client only restores visibility; onResume replaces it with webViewClient(), which
        // also handles action links.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 300ミリ秒遅らせて再表示する。
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The screen may have been destroyed within the delay.
                        if (mWebView != null) mWebView.setAlpha(1.0f);
                    }
                }, 300);
            }
        });


        game_id = getIntent().getStringExtra(EXTRA_GAME_ID);
        String pref_accessToken = getIntent().getStringExtra(ACCESS_TOKEN);
        String game_log_id = getIntent().getStringExtra(EXTRA_GAME_LOGIN_ID);
        String quater = getIntent().getStringExtra(EXTRA_QUATER);

        // Values are concatenated unencoded, so an absent extra appears in the URL as the text
        // null.
        mUrl = "https://score.example/service/webview/score/score_edit.html?action=edit&game_id="+game_id+"&game_log_id="+game_log_id+"&quarter="+quater+"&insert_position=1&access_token="+pref_accessToken;
        Log.d("zzzzzzzzzzzzzzzzz", "game_id=" + game_id + " game_log_id=" + game_log_id);

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back does not finish the screen directly; finishing waits until the page
                // navigates with action=back.
                executeJavaScriptFunction();
            }
        });
    }
    /**
     * From KitKat the script runs through evaluateJavascript without a navigation; older releases
     * run it as a javascript: URL. Neither path reads a result.
     */
    private void executeJavaScriptFunction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("window.webViewBackButtonCallback();", null);
        } else {
            mWebView.loadUrl("javascript:window.webViewBackButtonCallback();");
        }
    }
    /**
     * Sends the edit-stop request for this game on a background thread, then finishes from
     * onPostExecute on the main thread, or shows a toast when the request failed.
     */
    private void loadScoreEditStop() {
        Log.d("ClickLogin1", "######");

        new AsyncTask<Void,Void,Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Runs on a worker thread; any non-null response counts as success, and its content is
            // not inspected.
            @Override
            protected Boolean doInBackground(Void... params) {
                Context context = getApplicationContext();
                String json = HttpHelper.getScoreEditStop(context,game_id);
                if (json == null) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);
                // On failure only the toast appears and the screen stays open.
                if (result) {
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(),"情報取得に失敗しました。回線状態をご確認ください。",Toast.LENGTH_SHORT).show();

                }

            }

        }.execute();
    }
    /**
     * Hiding the view before loading keeps the old or blank page out of sight until 300 ms after
     * onPageFinished; loading happens only when the window lacks focus.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!hasWindowFocus() && mWebView != null) {
            mWebView.clearCache(true);
            mWebView.setAlpha(0.0f);
            mWebView.loadUrl(mUrl);
            mWebView.setWebViewClient(webViewClient());
        }
    }
    /**
     * Both navigation overloads delegate to shouldActionUrlScheme. onPageFinished repeats the
     * delayed fade-in, so a page reloaded after this client replaces the onCreate one still
     * becomes visible.
     */
    private WebViewClient webViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return shouldActionUrlScheme(Uri.parse(url));
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Log.d(TAG, "リンクURL: " + request.getUrl().toString());
                return shouldActionUrlScheme(request.getUrl());

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // 300ミリ秒遅らせて再表示する。
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The screen may have been destroyed within the delay.
                        if (mWebView != null) mWebView.setAlpha(1.0f);
                    }
                }, 300);
            }

        };
    }
    /**
     * Only action=back is handled, returning true so the WebView does not follow the link; every
     * other URL returns false and loads normally.
     */
    private boolean shouldActionUrlScheme(Uri uri) {
        boolean result = false;
        String actionKey = uri.getQueryParameter("action");
        String anchor = uri.getQueryParameter("anchor");
        Log.d(TAG, "アクションパラメータ: " + uri.getQueryParameter("action"));
        if (actionKey != null) {
            switch (actionKey) {
                case ACTION_KEY_BACK:
                    // A link without an anchor parameter gives null, and putString with null
                    // removes the key, so RunningActivity reads its empty default. commit() writes
                    // synchronously, so the value is stored before the stop request starts.
                    SharedPreferences pref = getApplication().getSharedPreferences("anchor", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("anchor", anchor);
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
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching the clients first keeps their callbacks away from the destroyed view; the
        // delayed fade-in checks mWebView for null, which the assignment below makes true.
        if (mWebView != null) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableRemoteDebugging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                WebView.setWebContentsDebuggingEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
