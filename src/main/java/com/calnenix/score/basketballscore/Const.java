/*
 * Holds the base URLs for the service's versioned API, its webview pages and its base API, all
 * built on the Config host, plus fixed URLs for the how-to and help pages.
 */
package com.calnenix.score.basketballscore;

//定数クラス
public class Const {
    public static final String DEVELOP_DOMAIN = "https://" + Config.DOMAIN +"/service/v1/";
    public static final String DEVELOP_DOMAIN_WEBVIEW = "https://" + Config.DOMAIN +"/service/webview/";
    public static final String DEVELOP_DOMAIN_BASE = "https://" + Config.DOMAIN +"/api/001/";
    public static final String URL_HOW_TO = "http://teamnote.example/ja/howto/";
    public static final String URL_HELP = "https://teamnote.example/inapp/help.php";
}
