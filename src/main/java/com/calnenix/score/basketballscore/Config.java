/*
 * Holds the service host name and the site root URL built from it.
 */
package com.calnenix.score.basketballscore;

//アプリケーション設定
public class Config {
    public static final String WWW_ROOT = "https://" + Config.DOMAIN + "/";
    public static final String DOMAIN = "teamnote.example";
}
