package com.renrinix.minikitneo2.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The main screen's battery wheel: the battery gauge, sized by the screen and fed with the kit's
 * battery reading (0..9).
 */
public class ProgressWheel extends BatteryLevelIndicator {

    public enum WheelMode {
        MAIN
    }

    private WheelMode mWheelMode = WheelMode.MAIN;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewheight(int viewHeight) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = viewHeight;
        setLayoutParams(layoutParams);
    }

    public void setWheelMode(WheelMode wheelMode) {
        mWheelMode = wheelMode;
    }

    public void setProgress(int batteryLevel) {
        setBatteryLevel(batteryLevel);
    }
}
