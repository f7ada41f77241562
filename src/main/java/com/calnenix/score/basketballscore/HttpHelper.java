/*
 * Wraps calls to the remote score service: most public methods build an endpoint path, often from
 * the team and game ids held in the DataHolder singleton, encode their arguments with buildParam,
 * and pass them to the private makeServiceCall, which adds the stored access token and sends the
 * request through HttpHandler. Login and token refresh store the returned access and refresh
 * tokens in the "login_data_prefer" preferences, and makeServiceCall reads the access token there
 * on each request, so a login must have stored tokens before authenticated calls carry one. When a
 * request returns no body, makeServiceCall may turn the reason code into a string response,
 * refresh the token and retry once, or restart the UI at a menu activity. getProfileTeamDetail
 * also caches team details in the "profile" preferences and team photos under the app's files
 * directory, and getReasonPhrase turns reason codes into display messages.
 */
package com.calnenix.score.basketballscore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static request helpers; each call builds its own HttpHandler, so nothing is
 * shared between requests except the stored tokens and caches in SharedPreferences.
 */
public class HttpHelper {
    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Charset passed to every URLEncoder.encode call, so keys, values and list names are sent
     * percent-encoded as UTF-8.
     */
    private static final String CHARSET_NAME = "UTF-8";

    /**
     * Private constructor: the class only offers static methods and is not meant to be
     * instantiated.
     */
    private HttpHelper() {}

    /* Get latest application version */
    public static String getLatestVersion(Context context, String agent){
        // Goes straight to HttpHandler with an empty token instead of through makeServiceCall, so
        // there is no token refresh or activity restart on failure; the HttpHandler response is
        // returned as is.
        String url = "https://score-api.example/api/001/version.php";
        String method="POST";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("package", context.getPackageName());
        params.put("agent", agent);

        String param = buildParam(params);
        HttpHandler sh = new HttpHandler();
        return sh.makeServiceCall(url, method, param, "");
    }


    /*
       Score edit stop response.
     */
    public static String getScoreEditStop(Context context,String game_id) {
        // game_id is concatenated into the path without encoding, so it must already be a valid
        // path segment.
        String edit_stop_url = "https://score-api.example/service/v1/score/"+game_id+"/log/stop";

        String req = "POST";

        // Sends an empty body; the server picks the game only from the path.
        return makeServiceCall(context,edit_stop_url,req,"");
    }

    /*
       Auth response.
     */
    public static boolean getContactsAuth(Context context,String email_address, String password) {
        // Login request: it is sent without an access token because none may exist yet, and it
        // bypasses makeServiceCall so a 403 here never triggers a refresh loop.
        HttpHandler sh = new HttpHandler();

        // Making a request to url and getting response
        String auth_url = "https://score-api.example/service/v1/score/auth";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("mailaddress", email_address);
        params.put("password", password);
        // sport_id is always sent as the fixed value 2 together with the credentials.
        params.put("sport_id", 2);
        String param = buildParam(params);
        // The result is false only when no body came back; a body that fails to parse or lacks
        // either token key is logged and the method still returns true.
        boolean success = true;
        // Making a request to url and getting response
        String jsonStrLogin = sh.makeServiceCall(auth_url,"POST",param,"");
        if (jsonStrLogin != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStrLogin);
                String accessToken = jsonObj.getString("accessToken");
                String refreshToken = jsonObj.getString("refreshToken");

                // Both tokens are replaced together and written with commit(), which is
                // synchronous, so the next getAccessToken call in makeServiceCall already sees the
                // new access token.
                SharedPreferences prefer = context.getSharedPreferences("login_data_prefer",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefer.edit();
                editor.putString("accessToken", accessToken);
                editor.putString("refreshToken", refreshToken);
                editor.commit();
            } catch (JSONException e) {
                Log.d(TAG,"@@@@AuthError@@@@"+e);
                e.printStackTrace();
            }

        } else {
            Log.e(TAG, "Couldn't get json from server.");
            success = false;
        }
        return success;
    }


    /*
           Auth refresh response code.
         */
    public static String getContactsAuthRefresh(Context context) {
        // Stays "" unless a body arrives or the server answers 403; makeServiceCall only retries
        // when this returns exactly "200".
        String status_code = "";
        HttpHandler sh = new HttpHandler();

        // Making a request to url and getting response
        String auth_url = "https://score-api.example/service/v1/score/auth";
        SharedPreferences pref = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        // Defaults to "" when no login has stored a refresh token, and that empty value is still
        // sent.
        String pref_refreshToken = pref.getString("refreshToken", "");

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("refreshToken", pref_refreshToken);
        String param = buildParam(params);


        // Making a request to url and getting response
        Log.d(TAG,"@@@@LoginAuthUrl@@@@"+"@@@@@@@@@@");
        // Refresh uses PUT on the same endpoint as login, with only the refresh token in the body
        // and no access token.
        String jsonStrLogin = sh.makeServiceCall(auth_url, "PUT", param, "");
        if (jsonStrLogin != null) {
            // The status code is read only once a body has arrived; for example a 200 with a token
            // body yields "200", which lets makeServiceCall repeat its original request.
            int statusCode = sh.getStatusCode();
            status_code = String.valueOf(statusCode);
            try {

                JSONObject jsonObj = new JSONObject(jsonStrLogin);
                String accessToken = jsonObj.getString("accessToken");
                String refreshToken = jsonObj.getString("refreshToken");

                // The server may rotate the refresh token, so both stored tokens are overwritten,
                // not just the access token.
                SharedPreferences prefer = context.getSharedPreferences("login_data_prefer",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefer.edit();
                editor.putString("accessToken", accessToken);
                editor.putString("refreshToken", refreshToken);
                editor.commit();
            } catch (JSONException e) {
                Log.d(TAG,"@@@@AuthError@@@@"+e);
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "Couldn't get json from server.");
            // Without a body only a 403 is acted on: its code is returned and MainActivity is
            // started with a cleared task, dropping the back stack; any other failure returns "".
            int statusCode = sh.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                status_code = String.valueOf(statusCode);
                Intent intent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity,
                // and the clear flags make the started activity the only one left in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }

        }
        return status_code;
    }



    /*
   Match detail response.
 */
    public static String getContactsMatchDetail(Context context) {
        // Team and game ids come from the DataHolder singleton, so a caller must have stored the
        // current game there before calling.
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();
        String game_id = dh.getGameId();
        String match_detail_url = "https://score-api.example/service/v1/team/" + team_id + "/game/" + game_id;

        String req = "GET";
        return makeServiceCall(context, match_detail_url, req, "");
    }

    public static String getContactsMatchDetailCopy(Context context) {
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();
        String game_id = dh.getGameId();
        // Same lookup as getContactsMatchDetail with a "/copy" suffix on the game path, also sent
        // as an authenticated GET.
        String match_detail_url = "https://score-api.example/service/v1/team/" + team_id + "/game/" + game_id+"/copy";


        String req = "GET";
        return makeServiceCall(context, match_detail_url, req, "");
    }
    /*
        Match save response.
    */
    public static String getContactsMatchSave(Context context, String game_name, String cup_name, String place_name, String game_date, String opposition_team_name, String opposition_team_abbr, Integer basketball_game_3pt, List<Map<String, Object>> lineups, List<Map<String, Object>> opposition_lineups) {
        // Creates a game for the DataHolder team; the body is form-encoded and list arguments
        // expand to indexed keys in buildParam.
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();

        // Making a request to url and getting response
        String match_save_url = "https://score-api.example/service/v1/team/" + team_id + "/game";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        // starters is always sent as 5, whatever the lineups hold.
        params.put("starters", 5);
        params.put("basketball_game_3pt",basketball_game_3pt);
        // A null lineup list leaves the field out entirely, since buildParam would fail calling
        // toString on a null value.
        if(lineups != null){
        params.put("lineups", lineups);
        }
        if(opposition_lineups != null){
        params.put("opposition_lineups", opposition_lineups);
        }

        String param = buildParam(params);
        return makeServiceCall(context, match_save_url, "POST", param);
    }
    /**
     * Overload for an opponent given by id: it adds opposition_team_id, sends no starters or
     * opposition_lineups, and always includes lineups.
     */
    public static String getContactsMatchSave(Context context, String game_name, String cup_name, String place_name, String game_date, String opposition_team_name, String opposition_team_abbr, String opposition_team_id, Integer basketball_game_3pt, List<Map<String, Object>> lineups) {
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();

        // Making a request to url and getting response
        String match_save_url = "https://score-api.example/service/v1/team/" + team_id + "/game";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        params.put("opposition_team_id", opposition_team_id);
        params.put("basketball_game_3pt",basketball_game_3pt);
        // lineups is added without a null check, so it must be non-null here; a null value would
        // throw NullPointerException inside buildParam, and so would a null opposition_team_id.
        params.put("lineups", lineups);

        String param = buildParam(params);
        return makeServiceCall(context, match_save_url, "POST", param);
    }

    /**
     * Same body as the first save overload but sent as PUT to the existing game, whose id comes
     * from DataHolder.
     */
    public static String getContactsMatchUpdate(Context context, String game_name, String cup_name, String place_name, String game_date, String opposition_team_name, String opposition_team_abbr, Integer basketball_game_3pt, List<Map<String, Object>> lineups, List<Map<String, Object>> opposition_lineups) {
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();
        String game_id = dh.getGameId();
        // Making a request to url and getting response
        String match_save_url = "https://score-api.example/service/v1/team/" + team_id + "/game/"+game_id;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        params.put("starters", 5);
        params.put("basketball_game_3pt",basketball_game_3pt);
        if(lineups != null){
        params.put("lineups", lineups);
        }
        if(opposition_lineups != null) {
            params.put("opposition_lineups", opposition_lineups);
        }

        String param = buildParam(params);
        return makeServiceCall(context, match_save_url, "PUT", param);
    }

    /**
     * PUT counterpart of the opponent-id save overload; lineups and every string argument must be
     * non-null for buildParam.
     */
    public static String getContactsMatchUpdate(Context context, String game_name, String cup_name, String place_name, String game_date, String opposition_team_name, String opposition_team_abbr, String opposition_team_id, Integer basketball_game_3pt, List<Map<String, Object>> lineups) {
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();
        String game_id = dh.getGameId();

        // Making a request to url and getting response
        String match_save_url = "https://score-api.example/service/v1/team/" + team_id +"/game/"+game_id;

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("game_name", game_name);
        params.put("cup_name", cup_name);
        params.put("place_name", place_name);
        params.put("game_date", game_date);
        params.put("opposition_team_name", opposition_team_name);
        params.put("opposition_team_abbr", opposition_team_abbr);
        params.put("opposition_team_id", opposition_team_id);
        params.put("basketball_game_3pt",basketball_game_3pt);
        params.put("lineups", lineups);

        String param = buildParam(params);
        return makeServiceCall(context, match_save_url, "PUT", param);
    }

    /*
    Match Delete response.
*/
    public static String deleteMatches(Context context,List<Map<String, Object>> games) {
        // Deletes several games in one DELETE request; each map becomes indexed keys, for example
        // games [{game_id: 7}] encodes as "games[0][game_id]=7".
        DataHolder dh = DataHolder.getInstance();
        int team_id = dh.getTeamId();
        String match_delete_url = "https://score-api.example/service/v1/team/" + team_id +"/game";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("games",games);

        String param = buildParam(params);


        return makeServiceCall(context,match_delete_url,"DELETE",param);
    }

    /*
    Score match listing response.
     */
    public static String getContactsMatchList(Context context,int team_id,String search_text) {
        // The team id is passed in here rather than read from DataHolder.
        Log.d("####TeamId", String.valueOf(team_id));
        String match_list_url = "https://score-api.example/service/v1/team/"+team_id+"/game/schedule";

        Map<String, Object> params = new LinkedHashMap<>();
        // search_text must be non-null, because buildParam calls toString on every value; an empty
        // string sends "search_text=".
        params.put("search_text", search_text);
        String param = buildParam(params);

        String req = "GET";

        return makeServiceCall(context,match_list_url,req,param);
    }
    /*
       Score listing response.
     */
    public static String getContactsScoreList(Context context,int team_id,String search_text) {
        // Same request shape as getContactsMatchList but against the finished-games path.
        String score_list_url = "https://score-api.example/service/v1/team/"+team_id+"/game/finished";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("search_text", search_text);
        String param = buildParam(params);

        String req = "GET";

        return makeServiceCall(context,score_list_url,req,param);
    }

    /*
      ScoreMemberPut
    */
    public static String putScoreMember(Context context,Integer opposition,String game_id,List<Map<String, Object>> lineups) {
        // Replaces a game's member lineup with PUT; opposition is sent alongside the list so the
        // server can tell which side it belongs to.
        String tab_save_url = "https://score-api.example/service/v1/score/"+game_id+"/member";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("opposition",opposition);
        params.put("lineups",lineups);

        String param = buildParam(params);
        String req = "PUT";

        return makeServiceCall(context,tab_save_url,req,param);
    }


    /*
   ScoreMember
 */
    public static String postScoreMember(Context context, Integer opposition, String game_id, List<Map<String, Object>> lineups) {
        // POST form of putScoreMember with an identical body, differing only in the HTTP method.
        String tab_save_url = "https://score-api.example/service/v1/score/" + game_id + "/member";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("opposition", opposition);
        params.put("lineups", lineups);

        String param = buildParam(params);
        String req = "POST";

        return makeServiceCall(context, tab_save_url, req, param);
    }

    /*
    Scoreweb response.
     */
    public static String getContactsWeb(Context context, String game_id) {
        // Authenticated GET with no parameters for the game's web path.
        String start_web_url = "https://score-api.example/service/v1/score/"+game_id+"/web";

        String req = "GET";
        return makeServiceCall(context,start_web_url,req,"");
    }

    /*
    Score start response.
     */
    public static String getContactsStart(Context context,String game_id) {
        // The start, stop and edit-stop calls all POST with an empty body and differ only in the
        // path suffix.
        String start_url = "https://score-api.example/service/v1/score/"+game_id+"/start";

        String req = "POST";
        return makeServiceCall(context,start_url,req,"");
    }
    /*
    Score interrupt response.
     */
    public static String getContactsInterrupt(Context context,String game_id) {
        String interrup_url = "https://score-api.example/service/v1/score/"+game_id+"/stop";

        String req = "POST";
        return makeServiceCall(context,interrup_url,req,"");
    }

    /*
    Score match start response.
     */
    public static String getContactsMatchStart(Context context,String game_id) {
        // Game start and finish are PUT requests with an empty body to "gamestart" and "gameset"
        // respectively.
        String match_start_url = "https://score-api.example/service/v1/score/"+game_id+"/gamestart";

        String req = "PUT";
        return makeServiceCall(context,match_start_url,req,"");
    }

    /*
    Score match finish response.
     */
    public static String getContactsMatchFinish(Context context,String game_id) {
        String match_finish_url = "https://score-api.example/service/v1/score/"+game_id+"/gameset";

        String req = "PUT";
        return makeServiceCall(context,match_finish_url,req,"");
    }

    /*
    Score quater response.
     */
    public static String getContactsQuater(Context context, String game_id, Integer type) {
        // Progress change: the only field sent is type, which must be non-null for buildParam to
        // encode it.
        String quater_url = "https://score-api.example/service/v1/score/"+game_id+"/gameprogress";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("type",type);
        String param = buildParam(params);

        String req = "PUT";
        return makeServiceCall(context,quater_url,req,param);
    }

    public static String getProfileTeamDetail(Context context) {

        try {
            // Cached team details from the last run are a JSON array string under "teams", or null
            // when nothing has been saved yet.
            SharedPreferences prefer = context.getSharedPreferences("profile",Context.MODE_PRIVATE);
            String jsonPrefTeams = prefer.getString("teams", null);
            JSONArray prefTeams = null;
            if(jsonPrefTeams != null) {
                prefTeams = new JSONArray(jsonPrefTeams);
            }
            // Fresh team list from the server; if it is null or not valid JSON, the exception
            // falls to the outer catch and the whole method returns null.
            String jsonProfileTeam = HttpHelper.getProfileTeam(context);

            JSONObject profileTeam = new JSONObject(jsonProfileTeam);
            JSONArray teams = profileTeam.getJSONArray("teams");

            JSONArray result = new JSONArray();
            // A JSONException for one team, such as a missing team_id or last_update_at, skips
            // just that team, leaving it out of both the result and the new cache.
            for(int i = 0; i<teams.length(); i++) {
                try {
                    JSONObject team = teams.getJSONObject(i);
                    int team_id = team.getInt("team_id");
                    String last = team.getString("last_update_at");

                    if(prefTeams != null) {
                        // Reuse the cached team when it has not been updated since
                        boolean isMatch = false;
                        // Cached entries are matched by team_id, and the first match ends the
                        // search; it is reused only when its last_update_at string equals the
                        // server's, otherwise the detail is fetched again.
                        for(int j = 0; j<prefTeams.length(); j++) {
                            JSONObject prefTeam = prefTeams.optJSONObject(j);
                            int pref_team_id = prefTeam.optInt("team_id");

                            // Example: cached team 12 with last_update_at "A" and server value "A"
                            // reuses the cached object with no request; a server value "B" falls
                            // through to getTeamDetail.
                            if(team_id == pref_team_id) {
                                String pref_last = prefTeam.optString("last_update_at");
                                if (last.equals(pref_last)) {
                                    isMatch = true;
                                    result.put(prefTeam);
                                }
                                break;
                            }
                        }
                        if(isMatch) {
                            continue;
                        }
                    }

                    // The detail response lacks the list's team_id and last_update_at, so both are
                    // copied in to let the next run match this entry against the cache.
                    String jsonTeamDetail = HttpHelper.getTeamDetail(context,team_id);
                    JSONObject teamDetail = new JSONObject(jsonTeamDetail);
                    teamDetail.put("team_id", team_id);
                    teamDetail.put("last_update_at", last);

                    // The inline base64 photo is written to a file named after the team id, and
                    // team_photo is replaced by that absolute path, or by null when the data is
                    // empty or the write fails.
                    JSONObject teamPhoto = teamDetail.optJSONObject("team_photo");
                    if(teamPhoto != null) {
                        String filename = Integer.toString(team_id);
                        // A team_photo object without binval or type throws JSONException and
                        // drops the team; invalid base64 makes Base64.decode throw
                        // IllegalArgumentException, which only the outer catch handles.
                        String binval = teamPhoto.getString("binval");
                        String type = teamPhoto.getString("type");
                        String filepath = writePhoto(context, filename, type, binval);
                        teamDetail.put("team_photo", filepath);
                    } else {
                        // Removing the key means callers see no team_photo rather than an object
                        // holding raw image data.
                        teamDetail.remove("team_photo");
                    }
                    result.put(teamDetail);
                } catch (JSONException e) {

                }
            }

            // The cache is overwritten with only the teams processed on this run, so teams no
            // longer returned by the server also leave the cache.
            profileTeam.put("teams",result);
            SharedPreferences.Editor editor = prefer.edit();
            editor.putString("teams", result.toString());
            editor.commit();
            return profileTeam.toString();
        } catch (Exception ex) {

        }

        // Reached only when an exception escaped the per-team handling.
        return null;
    }

    /*
    Score profile/team response.
     */
    public static String getProfileTeam(Context context){
        String profile_team_url = "https://score-api.example/service/v1/profile/team";

        String req = "GET";
        return  makeServiceCall(context,profile_team_url,req,"");
    }
    /*
    Score team response.
     */
    public static String searchTeam(Context context,String team_hash){
        // Looks a team up by team_hash through an authenticated GET; team_hash must be non-null
        // for buildParam.
        String team_url = "https://score-api.example/service/v1/team";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("team_hash", team_hash);
        String param = buildParam(params);

        String req = "GET";

        return makeServiceCall(context,team_url,req,param);
    }
    /*
    Score team id response.
     */
    public static String getTeamDetail(Context context,int team_id){
        // Used by getProfileTeamDetail for each team whose cached copy is missing or out of date.
        String team_url = "https://score-api.example/service/v1/team/"+team_id;

        String req = "GET";
        return  makeServiceCall(context,team_url,req,"");
    }

    /*
     * Team player list response.
     */
    public static String getTeamPlayer(Context context,int team_id) {
        String team_player_url = "https://score-api.example/service/v1/team/"+team_id+"/player";

        String req = "GET";
        return makeServiceCall(context, team_player_url, req, "");
    }

    public static String getScoreMember(Context context,Integer opposition,String game_id) {
        // Reads members for one side of a game, with the opposition flag sent as the only
        // parameter.
        String score_member_url = "https://score-api.example/service/v1/score/"+game_id+"/member";

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("opposition",opposition);

        String param = buildParam(params);
        String req = "GET";

        return makeServiceCall(context,score_member_url,req,param);
    }

    private static String makeServiceCall(Context context, String reqUrl, String method, String param) {
        HttpHandler sh = new HttpHandler();

        // Making a request to url and getting response
        // リクエスト生成
        String token = getAccessToken(context);
        // The token is "" when no login has stored one; the call is still made with it.
        String response = sh.makeServiceCall(reqUrl, method, param, token);
        // Status, reason code and developer message are read from the same handler right after the
        // call, so they describe this request.
        int statusCode = sh.getStatusCode();
        int reasonCode = sh.getReasonCode();
        String messageForDeveloper = sh.getMessageForDeveloper();

        // Recovery runs only when no body came back; any non-null response is returned untouched.
        if(response == null) {
            // When the server sent a developer message, reason codes 40025 and 4000 become the
            // response string, so the caller sees the code instead of null; the 403 check below
            // still runs afterwards.
            if(messageForDeveloper != null) {
                // エラーコードをレスポンスとして返す
                if(reasonCode == 40025) {
                    response = "40025";
                } else if(reasonCode == 4000) {
                    response = "4000";
                }
            }

            // Within a 403, reason 4030 leads to a token refresh and one retry, a small set of
            // score-input reason codes is returned as text, and any other reason restarts the app
            // at HomeMenuActivity.
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                if(reasonCode == 4030) {
                    getContactsAuthRefresh(context);
                    // The retry runs only when the refresh reports "200", reusing the handler,
                    // URL, method and body with the newly stored token; the retry's own result is
                    // returned without further checks.
                    if (getContactsAuthRefresh(context).equals("200")){
                        token = getAccessToken(context);
                        response = sh.makeServiceCall(reqUrl, method, param, token);

                    }
                } else if (reasonCode == 40373 ||
                        reasonCode == 40375 ||
                        reasonCode == 40376 ||
                        reasonCode == 40371) {

                    // 40373 → スコアー:試合開始後以外のスコア入力APIを叩いた
                    // 40375 → スコアー:スコア入力開始前にチームの選手の選択していない場合
                    // 40376 → スコアー:スコア入力開始前に相手チームの選手の選択をしていない場合

                    response = String.valueOf(reasonCode);
                } else {
                    // The task is cleared so the user lands on HomeMenuActivity with no back
                    // stack; the response stays null unless the developer-message branch above set
                    // it.
                    Intent intent = new Intent(context, HomeMenuActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }

            }
        }


        // Every response, including null or a reason code string, is logged here at error level.
        Log.e(TAG, "Response Lineup from url: " + response);

        return response;
    }

    /**
     * LinkedHashMap callers keep insertion order, so fields appear in the order they were put; for
     * example {game_name: "A B", starters: 5} becomes "game_name=A+B&starters=5".
     */
    private static String buildParam(Map<String, Object> params) {
        StringBuilder postData = new StringBuilder();

        for (Map.Entry<String, Object> param :params.entrySet()) {
            String data = "";

            try {
                String key = param.getKey();
                Object value = param.getValue();

                // The list branch assumes every element is a Map; any other element type throws
                // ClassCastException in the list overload.
                if ( value instanceof List) {
                    data = buildParam(key, (List<Map<String, Object>>)value);
                } else {
                    // Only UnsupportedEncodingException is caught, so a null value throws
                    // NullPointerException out of this method and out of its caller.
                    data = String.format(Locale.US,
                            "%1$s=%2$s",
                            URLEncoder.encode(key, CHARSET_NAME),
                            URLEncoder.encode(value.toString(), CHARSET_NAME));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Entries that produced nothing, such as an empty list, are skipped so the output
            // never holds a stray or doubled '&'.
            if (!data.isEmpty()) {
                if (postData.length() != 0) {
                    postData.append('&');
                }

                postData.append(data);
            }
        }

        return postData.toString();
    }

    /**
     * Brackets are added unencoded while name, key and value are encoded; for example lineups
     * [{player_id: 3, no: 7}] gives "lineups[0][player_id]=3&lineups[0][no]=7".
     */
    private static String buildParam(String name, List<Map<String, Object>> list) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();


        for (int index = 0; index < list.size(); index++) {
            final Map<String, Object> map = list.get(index);

            for (Iterator<String> keysItr = map.keySet().iterator(); keysItr.hasNext(); ) {
                // '&' goes before every pair after the first, and an empty list returns "", which
                // the caller then leaves out.
                if (sb.length() != 0) {
                    sb.append('&');
                }

                String key = keysItr.next();
                Object value = map.get(key);

                String data = String.format(Locale.US,
                        "%1$s[%2$d][%3$s]=%4$s",
                        URLEncoder.encode(name, CHARSET_NAME),
                        index,
                        URLEncoder.encode(key, CHARSET_NAME),
                        URLEncoder.encode(value.toString(), CHARSET_NAME));

                sb.append(data);
            }
        }

        return sb.toString();
    }

    /**
     * Unlike the map-only overload, this accepts mixed lists: map elements expand to
     * name[index][key]=value and other elements to name[index]=value, so ["x", "y"] under "tags"
     * gives "tags[0]=x&tags[1]=y".
     */
    private static String buildListParam(String name,@SuppressWarnings("rawtypes") List list) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        for (int index = 0; index < list.size(); index++) {
            Object object = list.get(index);

            if (object instanceof Map) {
                @SuppressWarnings("unchecked")
                final Map<String, Object> map = (Map<String, Object>) object;

                for (Iterator<String> keysItr = map.keySet().iterator(); keysItr.hasNext(); ) {
                    if (sb.length() != 0) {
                        sb.append('&');
                    }

                    String key = keysItr.next();
                    Object value = map.get(key);

                    String data = String.format(Locale.US,
                            "%1$s[%2$d][%3$s]=%4$s",
                            URLEncoder.encode(name, CHARSET_NAME),
                            index,
                            URLEncoder.encode(key, CHARSET_NAME),
                            URLEncoder.encode(value.toString(), CHARSET_NAME));

                    sb.append(data);
                }
            } else {
                String data = String.format(Locale.US,
                        "%1$s[%2$d]=%3$s",
                        URLEncoder.encode(name, CHARSET_NAME),
                        index,
                        URLEncoder.encode(object.toString(), CHARSET_NAME));
                sb.append(data);

            }
        }

        return sb.toString();
    }

    /**
     * Returns "" when no login has stored a token, so requests go out with an empty token rather
     * than failing here.
     */
    private static String getAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("login_data_prefer", Context.MODE_PRIVATE);
        String token = pref.getString("accessToken", "");
        return token;
    }

    /**
     * Returns the absolute path of the written file, or null when the base64 text is null or empty
     * or writing fails; the same filename is overwritten on each call.
     */
    private static String writePhoto(Context context, String filename, String type, String base64) {
        String result = null;

        if(!TextUtils.isEmpty(base64)) {
            byte[] bin = Base64.decode(base64, Base64.DEFAULT);

            String photoPath = getPhotoPath(context);
            File saveDir = new File(photoPath);
            // The result of mkdirs is not checked; if the directory cannot be made, opening the
            // file fails and writeToDisk returns false.
            if(!saveDir.exists()) {
                saveDir.mkdirs();
            }

            File file = new File(saveDir, filename);

            if(writeToDisk(bin, file)) {
                result = file.getAbsolutePath();
            }
        }

        return result;
    }

    /**
     * Photos live in a "photo" folder under the app's internal files directory.
     */
    private static String getPhotoPath(Context context) {
        String saveDir = context.getFilesDir().getAbsolutePath();
        return saveDir + File.separator + "photo";
    }

    /**
     * Returns true only when writing, flushing and closing all succeed; a failure while closing
     * also yields false.
     */
    private static boolean writeToDisk(byte[] bin, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bin);
            out.flush();
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or non-numeric string makes parseInt throw, which is caught and gives "", so the raw
     * responses of makeServiceCall can be passed in directly.
     */
    public static String getReasonPhrase(String reasonCodeStr) {
        String reasonPhrase = "";
        try {
            int reasonCode = Integer.parseInt(reasonCodeStr);
            reasonPhrase = getReasonPhrase(reasonCode);
        } catch (Exception e) {}
        return reasonPhrase;
    }

    /**
     * Codes that are not listed give "", including 40025, which makeServiceCall can return as a
     * response string.
     */
    public static String getReasonPhrase(int reasonCode) {
        String reasonPhrase = "";
        if (reasonCode == 2000 ) {
            // 正常
            reasonPhrase = "エラーなし";
        } else if (reasonCode == 4000 ) {
            // リクエストエラーの詳細
            reasonPhrase = "不正なリクエストです。";
        } else if (reasonCode == 4030 ) {
            // アクセストークンが無効です。
            reasonPhrase = "アクセストークンが無効です。";
        } else if (reasonCode == 4040 ) {
            // そのようなAPIは存在しません。
            reasonPhrase = "このAPIは存在しません。";
        } else if (reasonCode == 4041 ) {
            // リソースが存在しません。
            reasonPhrase = "リソースが存在しません。";
        } else if (reasonCode == 4050 ) {
            // サポートしていないHTTPメソッドです。
            reasonPhrase = "サポートしていないHTTPメソッドです。";
        } else if (reasonCode == 4090 ) {
            // リソースの現在の状態と衝突します。
            reasonPhrase = "リソースの現在の状態と衝突するために完了できません。";
        } else if (reasonCode == 4100 ) {
            // リソースは入手不可です。
            reasonPhrase = "リソースは入手不可です。";
        } else if (reasonCode == 5000 ) {
            // サーバーエラー（ステータス5開始）の詳細
            reasonPhrase = "サーバーエラーが発生しました。";
        } else if (reasonCode == 5001 ) {
            // サーバーエラーの詳細
            reasonPhrase = "通話リクエストを通知できません。";
        } else if (reasonCode == 5030 ) {
            // サービス閉塞
            reasonPhrase = "現在、このAPIは利用できません。";
        } else if (reasonCode == 5031 ) {
            // サービス混雑
            reasonPhrase = "只今、混雑しているため通話できません。";
        } else if (reasonCode == 40320) {
            // 対象チームに所属していません。
            reasonPhrase = "対象チームに所属していません。";
        } else if (reasonCode == 40321) {
            // 対象チームの管理者権限がありません。
            reasonPhrase = "対象チームの管理者権限がありません。";
        } else if (reasonCode == 40330) {
            // チームの所属上限数に達しています。
            reasonPhrase = "チームの所属上限数に達しています。";
        } else if (reasonCode == 40331) {
            // 所属チームに参加申請を送ることはできません。
            reasonPhrase = "所属チームに参加申請を送ることはできません。";
        } else if (reasonCode == 40370) {
            // スコア入力開始処理が行われていません。
            reasonPhrase = "スコア入力開始処理が行われていません。";
        } else if (reasonCode == 40371) {
            // スコア入力の書き込みロック中のためアクセスできません。
            reasonPhrase = "スコア入力の書き込みロック中のためアクセスできません。";
        } else if (reasonCode == 40372) {
            // スコアー:終了済みの試合の時にスコアの入力を行うAPIを叩いた
            reasonPhrase = "終了済みの試合のためアクセスできません。";
        } else if (reasonCode == 40373) {
            // 試合開始前にスコアの入力を行うことはできません。
            reasonPhrase = "試合開始前にスコアの入力を行うことはできません。";
        } else if (reasonCode == 40375) {
            // 所属チームの出場選手を5人設定してください。
            reasonPhrase = "所属チームの出場選手を5人設定してください。";
        } else if (reasonCode == 40376) {
            // 対戦チームの出場選手を5人設定してください。
            reasonPhrase = "対戦チームの出場選手を5人設定してください。";
        } else if (reasonCode == 40420) {
            // 指定のチームが存在しません。
            reasonPhrase = "指定のチームが存在しません。";
        } else if (reasonCode == 40421) {
            // 指定の試合が存在しません。
            reasonPhrase = "指定の試合が存在しません。";
        } else if (reasonCode == 40429) {
            // ※TeamnoteAPI共通・リソース情報が存在しません
            reasonPhrase = "※TeamnoteAPI共通・リソース情報が存在しません。";
        } else if (reasonCode == 50029) {
            // ※TeamnoteAPI共通・サーバエラーが発生しました。
            reasonPhrase = "※TeamnoteAPI共通・サーバエラーが発生しました。";
        }

        return reasonPhrase;
    }
}
