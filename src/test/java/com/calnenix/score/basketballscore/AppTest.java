package com.calnenix.score.basketballscore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the screens' tests: they run the app under Robolectric against the stand-in service,
 * with AsyncTasks run in line so that idle() finishes each request and its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String COACH = "coach@example.com";
    static final String COACH_PASSWORD = "coach123";
    static final String SCORER = "scorer@example.com";
    static final String SCORER_PASSWORD = "scorer123";
    static final int TEAM_ID = 1;

    @Before
    public void resetApp() {
        DataHolder._instance = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in as the app does and opens the home screen with team 1 as the saved team. */
    static HomeMenuActivity home(String email, String password) {
        HttpHelper.getContactsAuth(app(), email, password);
        app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).edit().putInt("my_team_id", TEAM_ID).commit();
        HomeMenuActivity home = Robolectric.buildActivity(HomeMenuActivity.class).setup().get();
        idle();
        return home;
    }

    static HomeMenuActivity home() {
        return home(COACH, COACH_PASSWORD);
    }

    /** The screen the app started last, which has to be of the given class, created and resumed. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T click(Activity activity, int id, Class<T> cls) {
        click(activity, id);
        return next(cls);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, framework or support AlertDialog alike. */
    static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        Dialog d = dialog();
        View button = d instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        button.performClick();
        idle();
    }

    static void pressYes() {
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
