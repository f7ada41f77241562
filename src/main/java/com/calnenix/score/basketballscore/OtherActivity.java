/*
 * Shows the installed version at once and fills in the latest version after a background request.
 * onCreate builds the header, the back link and the local version, then starts
 * loadContactsVersion. Its AsyncTask fetches and parses in doInBackground, then in onPostExecute,
 * on the main thread, either writes the result into the view or shows the failure toast.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "その他": this app's version and the latest one the service knows.
 */
public class OtherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because the framework refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_other);

        TextView title = findViewById(R.id.title);
        title.setText("その他");

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_version = findViewById(R.id.version);
        // The local version comes from the build, so it is shown even when the request below
        // fails.
        tv_version.setText(BuildConfig.VERSION_NAME);

        loadContactsVersion();
    }

    // 最新バージョンを取得します
    private void loadContactsVersion() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String jsonStr = HttpHelper.getLatestVersion(getApplicationContext(), "android");
                // A null body means the request gave nothing back. That case and an unparsable
                // body both end as null, which onPostExecute turns into the toast.
                if (jsonStr == null) {
                    return null;
                }
                try {
                    // Only the "version" field is read. A body without it also throws
                    // JSONException and ends as null.
                    return new JSONObject(jsonStr).getString("version");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String version) {
                super.onPostExecute(version);
                if (version != null) {
                    TextView tv_latest = findViewById(R.id.latest_version);
                    tv_latest.setText(version);
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
