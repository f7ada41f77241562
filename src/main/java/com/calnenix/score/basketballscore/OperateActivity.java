package com.calnenix.score.basketballscore;

/**
 * Shows the operation guide (Const.URL_HOW_TO) in the help screen's layout.
 */
public class OperateActivity extends HelpActivity {

    @Override
    protected String getPageTitle() {
        return "操作説明";
    }

    @Override
    protected String getPageUrl() {
        return Const.URL_HOW_TO;
    }
}
