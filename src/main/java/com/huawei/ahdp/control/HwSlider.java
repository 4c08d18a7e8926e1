/*
 * Seek bar used as a slider; setSliderProgress passes the value to setProgress, which ProgressBar
 * clamps to its range.
 */
package com.huawei.ahdp.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Slider of the control center (cursor speed).
 */
public class HwSlider extends AppCompatSeekBar {
    public HwSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSliderProgress(int progress) {
        setProgress(progress);
    }
}
