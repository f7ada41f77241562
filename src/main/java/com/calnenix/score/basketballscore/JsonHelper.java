package com.calnenix.score.basketballscore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON from the score API into the list-of-maps form that adapters and HttpHelper take.
 */
public class JsonHelper {

    /**
     * Static helpers only, so no instances.
     */
    private JsonHelper() {}

    /**
     * One map per object of the array, in order; entries that are not objects are left out.
     * Values stay as org.json gives them, so a number stays a Number.
     */
    public static List<Map<String, Object>> toMapList(JSONArray array) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.opt(key));
            }
            list.add(map);
        }
        return list;
    }
}
