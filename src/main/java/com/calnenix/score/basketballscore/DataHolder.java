/*
 * Keeps one shared store that screens read and write instead of passing values in intents: the
 * current game, the team, line-ups, user profile JSON, web info, match and score lists, and a
 * toggle state. Callers get the single instance through getInstance and use the paired setters and
 * getters. Several setters log the value they receive. Line-ups come as own and opposing pairs,
 * each with a separate temporary copy, and a boolean flag picks the side.
 */
package com.calnenix.score.basketballscore;

import org.json.JSONArray;

public class DataHolder {

    // static
    static DataHolder _instance = null;

    // 試合番号
    String game_id = "";

    // チーム情報
    int team_id = -1;
    String team_name = "";
    String team_abbr = "";

    //メンバーリスト
    JSONArray lineups = null;
    JSONArray opposition_lineups = null;
    JSONArray lineups_temporary = null;
    JSONArray opposition_lineups_temporary = null;

    // ユーザー情報
    String user_profile = "";

    // Webからの情報
    String web_info = "";

    //スコア情報
    String match_list = "";
    String score_list = "";

    // トグルボタンステータス
    int toogle_status;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all screens see the same fields for the life of the process.
     */
    public static DataHolder getInstance(){
        if( _instance == null ){
            _instance = new DataHolder();
        }
        return _instance;
    }

    public void setGameId(String data){
        android.util.Log.d("call@setGameId:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.game_id = data;
    }

    public String getGameId(){
        return this.game_id;
    }

    /**
     * Until this is called the field keeps -1, the same value HomeMenuActivity uses as INVALID for
     * "no team".
     */
    public void setTeamId(int team_id){
        this.team_id = team_id;
    }

    public int getTeamId(){
        return this.team_id;
    }

    public void setTeamName(String data){
        android.util.Log.d("call@setTeamName:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.team_name = data;
    }

    public String getTeamName(){
        return this.team_name;
    }

    public void setTeamAbbr(String team_abbr){
        this.team_abbr = team_abbr;
    }

    public String getTeamAbbr(){
        return this.team_abbr;
    }

    /**
     * true selects the opposing team's slot and false the own team's. The array reference is
     * stored as given, so later edits made through the caller's reference show up here too.
     */
    public void setLineups(JSONArray data, boolean opposition){
        if (opposition) {
            this.opposition_lineups = data;
        } else {
            this.lineups = data;
        }
    }

    /**
     * The temporary slots are separate fields; setLineups and getLineups never touch them.
     */
    public void setLineupsTemporary(JSONArray data, boolean opposition){
        if (opposition) {
            this.opposition_lineups_temporary = data;
        } else {
            this.lineups_temporary = data;
        }
    }

    /**
     * Returns null for a side whose line-up was never set.
     */
    public JSONArray getLineups(boolean opposition){
        if (opposition) {
            return this.opposition_lineups;
        } else {
            return this.lineups;
        }
    }

    public JSONArray getLineupsTemporary(boolean opposition){
        if (opposition) {
            return this.opposition_lineups_temporary;
        } else {
            return this.lineups_temporary;
        }
    }

    /**
     * HomeMenuActivity stores the raw profile JSON here and parses its "teams" array to find the
     * current team.
     */
    public void setUserProfile(String data){
        android.util.Log.d("call@setUserProfile:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.user_profile = data;
    }

    public String getUserProfile(){
        return this.user_profile;
    }

    public void setWebInfo(String data){
        android.util.Log.d("call@setWebInfo:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.web_info = data;
    }

    public String getWebInfo(){
        return this.web_info;
    }

    public void setMatchList(String data){
        android.util.Log.d("call@setMatchList:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.match_list = data;
    }

    public String getMatchList(){
        return this.match_list;
    }

    public void setScoreList(String data){
        android.util.Log.d("call@setMatchList:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.score_list = data;
    }

    public String getScoreList(){
        return this.score_list;
    }


    /**
     * toogle_status has no initializer, so getToggleStatus returns 0 until this is called.
     */
    public void setToogleStatus(int data){
        android.util.Log.d("call@setToogleStatus:", "**************");
        android.util.Log.d("data:", String.valueOf(data));
        this.toogle_status = data;
    }

    public int getToggleStatus(){
        return this.toogle_status;
    }

}
