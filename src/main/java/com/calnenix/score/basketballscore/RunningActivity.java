/*
 * Shows one game's running score as a web page in a WebView and turns some link clicks on that
 * page into native screens. The page URL is built from the game_id intent extra, the access token
 * saved under login_data_prefer and an anchor read from the "anchor" preferences. The edit and
 * insert-after screens write that anchor when their page sends action=back. onResume rebuilds the
 * URL with the latest anchor, reloads the page and attaches a client that sends link clicks
 * through shouldActionUrlScheme. onPause stops loading and onDestroy releases the WebView.
 */
package com.calnenix.score.basketballscore;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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

import java.lang.reflect.Field;

public class RunningActivity extends Activity {
    private WebView mWebView;
    /**
     * Read once in onCreate; it becomes the access_token query value and is handed on to the edit
     * and insert screens.
     */
    private String pref_accessToken;
    private String game_id;
    private String mUrl;
    private String anchor;

    public static final String ACTION_KEY_EDIT_PK = "edit_pk";
    public static final String ACTION_KEY_INSERT_BEFORE = "insert_before";
    public static final String ACTION_KEY_INSERT_AFTER = "insert_after";
    public static final String ACTION_KEY_EDIT = "edit";
    public static final String EXTRA_GAME_ID = "game_id";
    public static final String TAG = ScoreCheckActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_running);

        TextView title_text = findViewById(R.id.title);
        title_text.setText("ランニングスコア");

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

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
        webSettings.setBuiltInZoomControls(true);//ズームコントロールを組み込む
        // Pinch zoom stays on while its on-screen buttons are hidden; before Honeycomb there is no
        // public setting for this, so the private field is changed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);//ズームコントロールを非表示
        } else{
            try {
                Field nameField = webSettings.getClass().getDeclaredField("mBuiltInZoomControls");
                nameField.setAccessible(true);
                // WebViewからsettingsを取得してmBuiltInZoomControlsをfalseでセット
                nameField.set(webSettings, false);
            } catch (Exception e) {
                // If the private field is missing or cannot be set, built-in zoom is turned off
                // entirely, giving up pinch zoom so the buttons never show.
                webSettings.setBuiltInZoomControls(false);
            }
        }
        mWebView.setWebChromeClient(new WebChromeClient());

        SharedPreferences pref = getSharedPreferences("login_data_prefer", MODE_PRIVATE);
        pref_accessToken = pref.getString("accessToken", "");

        game_id = getIntent().getStringExtra("game_id");
        // The anchor field is still null here; onResume replaces this URL with one carrying the
        // stored anchor before any page is loaded.
        mUrl = "https://score.example/service/webview/score/running.php?game_id="+game_id+"&access_token="+pref_accessToken+"&anchor="+anchor;
        Log.d("!!!!!!!!!!!!!!", "game_id=" + game_id);

    }
    /**
     * Both navigation callbacks delegate to shouldActionUrlScheme, and a true result stops the
     * WebView from following the link; the String overload serves releases before Android N.
     */
    private WebViewClient webViewClient() {
        Log.d("ssssssssss", "game_id=" + game_id);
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
        };
    }

    /**
     * Starts the screen named by the link's action parameter and returns true; any other or
     * missing action returns false, so the WebView loads the link itself. Example:
     * action=edit&game_log_id=12&quarter=2 starts RunningEditActivity with game_log_id "12" and
     * extra quater "2". Absent game_log_id or quarter parameters are passed on as null extras.
     */
    private boolean shouldActionUrlScheme(Uri uri) {
        boolean result = false;
        String actionKey = uri.getQueryParameter("action");
        String game_log_id = uri.getQueryParameter("game_log_id");
        String quater = uri.getQueryParameter("quarter");
        Log.d(TAG, "アクションパラメータ: " + uri.getQueryParameter("action"));
        if (actionKey != null) {
            // A String switch throws on null, hence the null check above.
            switch (actionKey) {
                case ACTION_KEY_EDIT:
                    Intent intent = new Intent(getApplicationContext(), RunningEditActivity.class);
                    intent.putExtra("game_id", game_id);
                    intent.putExtra("access_token",pref_accessToken);
                    intent.putExtra("game_log_id",game_log_id);
                    intent.putExtra("quater", quater);
                    startActivity(intent);
                    result = true;
                    break;
                case ACTION_KEY_INSERT_BEFORE:
                    Intent intent_insert_before = new Intent(getApplicationContext(), RunningInsertBeforeActivity.class);
                    intent_insert_before.putExtra("game_id",game_id);
                    intent_insert_before.putExtra("access_token",pref_accessToken);
                    intent_insert_before.putExtra("game_log_id",game_log_id);
                    intent_insert_before.putExtra("quater", quater);
                    startActivity(intent_insert_before);
                    result = true;
                    break;
                case ACTION_KEY_INSERT_AFTER:
                    Intent intent_insert_after = new Intent(getApplicationContext(), RunningInsertAfterActivity.class);
                    intent_insert_after.putExtra("game_id",game_id);
                    intent_insert_after.putExtra("access_token",pref_accessToken);
                    intent_insert_after.putExtra("game_log_id",game_log_id);
                    intent_insert_after.putExtra("quater", quater);
                    startActivity(intent_insert_after);
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * The anchor is read on every resume, so a value a child screen saved before finishing lands
     * in the reloaded URL.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences pref = getApplicationContext().getSharedPreferences("anchor", MODE_PRIVATE);
        anchor = pref.getString("anchor", "");
        mUrl = "https://score.example/service/webview/score/running.php?game_id="+game_id+"&access_token="+pref_accessToken+"&anchor="+anchor;
        // Loads only when the window lacks focus at resume time; the cache is cleared so the page
        // is fetched again, and a new client replaces the previous one.
        if (!hasWindowFocus() && mWebView != null) {
            mWebView.clearCache(true);
            mWebView.loadUrl(mUrl);
            mWebView.setWebViewClient(webViewClient());
        }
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
        // Clients are detached before destroy so no callback reaches this activity afterwards, and
        // nulling the field makes the other null checks skip the destroyed view.
        if (mWebView != null) {
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
    /**
     * setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process.
     */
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
