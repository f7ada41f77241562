/*
 * Checks the email and password typed on the sign-in form and sends them to
 * HttpHelper.getContactsAuth on a background task. On success it starts HomeMenuActivity and
 * finishes itself, so back does not return to sign-in. On failure it shows an alert and lets the
 * user try again.
 */
package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

/**
 * Sign-in screen and the app's start. A successful sign-in stores the tokens (HttpHelper) and
 * opens the home screen.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        final EditText ed_email = findViewById(R.id.ed_email);
        // The filter limits what can be typed into the email field, and the same class's static
        // validation checks the whole address again when the button is tapped.
        ed_email.setFilters(new InputFilter[] { new EmailInputFilter() });
        final EditText ed_password = findViewById(R.id.ed_password);

        // ログインボタン処理
        final Button btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ed_email.getText().toString();
                String password = ed_password.getText().toString();

                // 入力チェック、不正な場合は送信しない
                if (!EmailInputFilter.validation(email)) {
                    DialogHelper.alert(MainActivity.this, R.string.msg_invalid_email).show();
                } else if (TextUtils.isEmpty(password)) {
                    DialogHelper.alert(MainActivity.this, R.string.msg_no_password).show();
                } else {
                    // Disabling the button before the request stops a second tap from starting a
                    // parallel sign-in, and onPostExecute enables it again whatever the result.
                    btn_login.setEnabled(false);
                    loadContactsAuth(email, password);
                }
            }
        });
    }

    // ログイン認証
    private void loadContactsAuth(final String email, final String password) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return HttpHelper.getContactsAuth(getApplicationContext(), email, password);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // The button is looked up again by id because this task is built in another method
                // and cannot reach the local btn_login.
                findViewById(R.id.btn_login).setEnabled(true);
                if (result) {
                    Intent intent = new Intent(getApplicationContext(), HomeMenuActivity.class);
                    startActivity(intent);
                    // Finishing here removes the sign-in screen from the back stack once the home
                    // screen has been started.
                    finish();
                } else {
                    DialogHelper.alert(MainActivity.this, R.string.msg_login_failed).show();
                }
            }
        }.execute();
    }
}
