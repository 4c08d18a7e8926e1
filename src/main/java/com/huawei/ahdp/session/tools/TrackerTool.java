package com.huawei.ahdp.session.tools;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.session.VmWindow;

/**
 * Holds a tracker's enabled flag, its label text and the views that show it: the decoder timing
 * of the latest frame as text and as a bar, over the top of the session. The views show only while
 * the decoder tracker setting is on.
 */
public class TrackerTool {
    public boolean enabled;
    public String text;
    public ProgressBar progressBar;
    public TextView textView;

    public TrackerTool(VmWindow window, FrameLayout root) {
        enabled = HDPSettings.get(window, HDPSettings.Sym.USER_SETTING_SHOW_TACKER_DECODER) == 1;
        int visibility = enabled ? View.VISIBLE : View.GONE;
        progressBar = new TrackerProgressBar(window, null);
        progressBar.setIndeterminate(false);
        progressBar.setMax(200);
        progressBar.setVisibility(visibility);
        root.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 24, Gravity.TOP));
        textView = new TextView(window);
        textView.setTextColor(Color.GREEN);
        textView.setVisibility(visibility);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        textParams.topMargin = 24;
        root.addView(textView, textParams);
    }

    /**
     * The arguments arrive in the order of HdpNativeCall.NativeVmListener.onWrTracker2: convert
     * time in microseconds, decoder delay in milliseconds, frame pts, fps, frame width and height,
     * tracker version and a random tag.
     */
    public void updateTracker(int covertUs, int decoderDelay, int pts, int fps, long width, long height,
                              int wrVersion, int rand) {
        text = "decode " + decoderDelay + " ms, convert " + covertUs + " us, " + fps + " fps, "
                + width + "x" + height + ", pts " + pts;
        textView.setText(text);
        progressBar.setProgress(decoderDelay);
    }
}
