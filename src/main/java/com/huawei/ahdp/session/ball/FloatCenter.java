/*
 * Shows a frame with a label inflated from the float_center layout. The label text is green, and
 * its pixel size is proportional to the width passed to the constructor. toggleVisibility hides or
 * shows only the label, and the frame background stays visible.
 */
package com.huawei.ahdp.session.ball;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.ahdp.core.R;

public class FloatCenter extends FrameLayout{
    private TextView textView = null;

    private Context context = null;

    /**
     * Text size is 2.2% of the width, truncated to an int. For example, a width of 1000 px gives
     * 22 px.
     */
    private float textSizeRatio = 2.2f / 100;

    private boolean visible = true;

    public FloatCenter(Context context, int width) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.float_center, this);

        textView = findViewById(R.id.float_center_text);


        this.setBackground(getResources().getDrawable(R.drawable.float_center));
        // If the layout has no float_center_text view, color and size are not applied.
        if(textView != null){
            textView.setTextColor(Color.parseColor("#84ff00"));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (int)(width * textSizeRatio));
        }
    }

    public void toggleVisibility() {
        if (visible) {
            // INVISIBLE keeps the label's space in the layout, and the frame background stays
            // drawn.
            textView.setVisibility(View.INVISIBLE);
            visible = false;
        } else {
            textView.setVisibility(View.VISIBLE);
            visible = true;
        }
    }
}
