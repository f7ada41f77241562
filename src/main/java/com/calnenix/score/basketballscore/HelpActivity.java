/*
 * Builds a title-less screen with a heading, a back link and a WebView, then loads the page from
 * getPageUrl under the heading from getPageTitle. Subclasses override only those two methods to
 * show another page in the same layout.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the help page (Const.URL_HELP). OperateActivity shows the operation guide the same way.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must come before setContentView, because Android throws if a window feature is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);

        TextView title = findViewById(R.id.title);
        title.setText(getPageTitle());

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getPageUrl());
    }

    protected String getPageTitle() {
        return "ヘルプ";
    }

    protected String getPageUrl() {
        return Const.URL_HELP;
    }
}
