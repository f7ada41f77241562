/*
 * Shows the teams from the user profile held in DataHolder and fetches the profile first when none
 * is held yet. It returns the tapped team's id, name and abbreviation to the activity that started
 * it for a result. A fetched profile is stored in DataHolder, so later opens skip the request.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Team selection: the signed-in user's teams from the profile. A tap returns the team to the
 * caller with RESULT_OK and closes the screen.
 */
public class MathchChangeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list);

        TextView title = findViewById(R.id.title);
        title.setText("チーム選択");

        TextView tvmodoru = findViewById(R.id.tv_modoru);
        tvmodoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty or null profile counts as not loaded yet.
        String profile = DataHolder.getInstance().getUserProfile();
        if (TextUtils.isEmpty(profile)) {
            loadContactsProfile();
        } else {
            showTeams(profile);
        }
    }

    // プロフィール未取得の場合は取得する
    private void loadContactsProfile() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String jsonProfile = HttpHelper.getProfileTeamDetail(getApplicationContext());
                if (jsonProfile != null) {
                    // The profile is stored from the background thread before onPostExecute runs,
                    // and only when the request returned an answer.
                    DataHolder.getInstance().setUserProfile(jsonProfile);
                }
                return jsonProfile;
            }

            @Override
            protected void onPostExecute(String jsonProfile) {
                super.onPostExecute(jsonProfile);
                if (jsonProfile != null) {
                    showTeams(jsonProfile);
                } else {
                    Toast.makeText(getApplicationContext(), "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    // チーム一覧を表示します
    private void showTeams(String jsonProfile) {
        final List<Map<String, Object>> teams;
        try {
            // A profile that cannot be parsed or has no teams array leaves the list empty and
            // shows no message.
            teams = JsonHelper.toMapList(new JSONObject(jsonProfile).getJSONArray("teams"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ListView lv = findViewById(R.id.list_view);
        // teams is final so the click listener reads the same rows the adapter shows, by position.
        lv.setAdapter(new SimpleAdapter(this, teams, R.layout.team_list_item,
                new String[] { "team_name", "team_abbr", "team_photo" },
                new int[] { R.id.team_name, R.id.team_abbr, R.id.team_photo }));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> team = teams.get(position);
                Intent data = new Intent();
                // team_id is cast from Number because JsonHelper keeps org.json's numeric types,
                // for example an Integer for 7; a non-numeric id throws ClassCastException here.
                data.putExtra("team_id", ((Number) team.get("team_id")).intValue());
                data.putExtra("team_name", (String) team.get("team_name"));
                data.putExtra("team_abbr", (String) team.get("team_abbr"));
                // Pressing back or the back link finishes without setting a result, which the
                // caller receives as RESULT_CANCELED.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
