package com.huawei.ahdp.session.tools;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds a tracker's enabled flag, its label text and the views that show it.
 */
public class TrackerTool {
    public boolean enabled;
    public String text;
    public ProgressBar progressBar;
    public TextView textView;
}
