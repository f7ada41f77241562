package com.calnenix.score.basketballscore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Game list with a checkbox per row. The check state is static, so the delete screen reads it
 * through the class; a new adapter starts with every row unchecked.
 */
public class MyAdapter extends FilterableAdapter {

    /**
     * One entry per row, true while the row is checked.
     */
    public static List<Boolean> itemChecked = new ArrayList<Boolean>();
    /**
     * One entry per row, the row's position while it is checked, -1 before.
     */
    public static List<Integer> positionChecked = new ArrayList<Integer>();

    /**
     * The screen the last adapter was built for; it closes after a successful delete.
     */
    private static Context mContext;

    public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        itemChecked = new ArrayList<Boolean>(Collections.nCopies(data.size(), false));
        positionChecked = new ArrayList<Integer>(Collections.nCopies(data.size(), -1));
    }

    /**
     * True when any row is checked.
     */
    public static boolean CheckItems() {
        return itemChecked.contains(true);
    }

    /**
     * Deletes the games in the background; success closes the screen, failure shows a toast.
     */
    public static void deleteCheckItems(List<String> gameIds) {
        final Context context = mContext;
        final List<Map<String, Object>> games = new ArrayList<Map<String, Object>>();
        for (String game_id : gameIds) {
            Map<String, Object> game = new HashMap<String, Object>();
            game.put("game_id", game_id);
            games.add(game);
        }

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return HttpHelper.deleteMatches(context.getApplicationContext(), games) != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    ((Activity) context).finish();
                } else {
                    Toast.makeText(context, "情報取得に失敗しました。回線状況をご確認ください。", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
