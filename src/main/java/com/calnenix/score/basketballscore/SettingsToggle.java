package com.calnenix.score.basketballscore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of a setting in a form, such as the 3-point rule of a game.
 */
public class SettingsToggle extends Switch {

    public SettingsToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
