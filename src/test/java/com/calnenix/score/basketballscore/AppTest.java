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
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void resetApp() {
        DataHolder._instance = null;
        controllers.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From now on AsyncTasks wait in the returned list until the test runs them. */
    static List<Runnable> queueLoads() {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        return loads;
    }

    /** Signs in as the app does and opens the home screen with team 1 saved as the chosen team. */
    static HomeMenuActivity home(String email, String password) {
        HttpHelper.getContactsAuth(app(), email, password);
        app().getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE).edit()
                .putInt("my_team_id", TEAM_ID).putString("my_team_name", "青葉ブルーウイングスBC").commit();
        return open(HomeMenuActivity.class, new Intent(app(), HomeMenuActivity.class));
    }

    static HomeMenuActivity home() {
        return home(COACH, COACH_PASSWORD);
    }

    /** Lineups of team 1's first players, named 選手0, 選手1, ... */
    static List<Map<String, Object>> lineups(int players) {
        List<Map<String, Object>> lineups = new ArrayList<>();
        for (int i = 0; i < players; i++) {
            Map<String, Object> lineup = new LinkedHashMap<>();
            lineup.put("player_id", 1001 + i);
            lineup.put("lineup_last_name", "選手");
            lineup.put("lineup_first_name", String.valueOf(i));
            lineup.put("lineup_uniform_number", 4 + i);
            lineups.add(lineup);
        }
        return lineups;
    }

    /** Saves a game of team 1 with its first players through HttpHelper; returns its id. */
    static String saveGame(String gameName, int players) throws JSONException {
        String json = HttpHelper.getContactsMatchSave(app(), gameName, "テストカップ", "テスト体育館",
                "2027/03/01 10:00", "テストクラブ", "テスト", 1, lineups(players), null);
        return new JSONObject(json).getString("game_id");
    }

    /** Deletes a game of team 1 through HttpHelper, as another user of the team would. */
    static void deleteGame(String game_id) {
        HttpHelper.deleteMatches(app(), Collections.singletonList(Collections.<String, Object>singletonMap("game_id", game_id)));
    }

    /** The screen the app started last, which has to be of the given class, created and resumed. */
    static <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + intent);
        }
        return open(cls, intent);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Brings a screen back to the front, as when the screen above it closes. */
    static void back(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    /** Closes a screen for good, as when it finishes. */
    static void close(Activity activity) {
        controllers.get(activity).pause().stop().destroy();
    }

    /** Chooses an item of the popup menu that the screen's menu button opens. */
    static void chooseMenu(Activity activity, int position) {
        click(activity, R.id.menu);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        clickRow(findList(windows.get(windows.size() - 1)), position);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** The game list of a scheduled-list, copy or delete screen. */
    static ListView games(Activity activity) {
        return activity.findViewById(R.id.match_list_itemlist);
    }

    /** The position of the first row whose map holds the value under the key, -1 if none. */
    static int row(AdapterView<?> list, String key, Object value) {
        for (int i = 0; i < list.getCount(); i++) {
            if (value.equals(((Map<?, ?>) list.getItemAtPosition(i)).get(key))) {
                return i;
            }
        }
        return -1;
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
