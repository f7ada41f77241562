/*
 * Lets the user open one team's substitution screen or the other's. onCreate sets up the header
 * and the back link, then labels one button with the own team's abbreviation from DataHolder and
 * the other with the opp_team_abbr extra. Each button starts its team's screen and passes that
 * abbreviation on. This screen stays open underneath.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Substitution during a game: one button per team opens that team's substitution screen, the own
 * team's (TabOneActivity) or the opponent's (TabTwoActivity, extra opp_team_abbr).
 */
public class SubstituteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_substitute);

        TextView title = findViewById(R.id.title);
        title.setText("選手交代");

        TextView tv_modoru = findViewById(R.id.tv_modoru);
        tv_modoru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both abbreviations are read once, when the screen is created. They are final so that the
        // click listeners below can capture them.
        final String team_abbr = DataHolder.getInstance().getTeamAbbr();
        final String opp_team_abbr = getIntent().getStringExtra("opp_team_abbr");

        Button team_btn = findViewById(R.id.team_btn);
        // Clearing the transformation method keeps the button from showing its text in capitals,
        // so the abbreviation appears exactly as stored.
        team_btn.setTransformationMethod(null);
        team_btn.setText(team_abbr);
        team_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TabOneActivity.class);
                intent.putExtra("team_abbr", team_abbr);
                startActivity(intent);
            }
        });

        Button opp_team_btn = findViewById(R.id.opp_team_btn);
        opp_team_btn.setTransformationMethod(null);
        // Without the extra the button shows no text, and the listener passes null on to
        // TabTwoActivity.
        opp_team_btn.setText(opp_team_abbr);
        opp_team_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TabTwoActivity.class);
                intent.putExtra("opp_team_abbr", opp_team_abbr);
                startActivity(intent);
            }
        });
    }
}
