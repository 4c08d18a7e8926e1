/*
 * Draws a four-way pad as four labels around its centre and reports which direction or diagonal
 * the finger is in. keyAt splits the view into zones around the centre using a third of its
 * shorter side. onTouchEvent reports a combination each time the zone under the finger changes. It
 * reports a release when the finger enters the centre zone, lifts, or the gesture is cancelled.
 * currentKey remembers the last key, so moving within one zone sends nothing.
 */
package com.huawei.ahdp.virtualkeyboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Four-way pad of a game keyboard (type 1 WASD, type 2 arrows). The finger's zone picks keys 0
 * left, 1 right, 2 up, 3 down, or the pairs 4 left+up, 5 left+down, 6 right+up, 7 right+down.
 * Each change of zone is reported; the centre zone and lifting the finger report a release.
 */
public class CombinationKeyView extends View {
    /**
     * Row 0 is used for every key type except 2. Within a row, the order left, right, up, down
     * matches key numbers 0 to 3 from keyAt.
     */
    private static final String[][] LABELS = {{"A", "D", "W", "S"}, {"\u2190", "\u2192", "\u2191", "\u2193"}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int keyType = 1;
    /**
     * -1 means no key, as after a release or while the finger is in the centre zone.
     */
    private int currentKey = -1;
    private OnCombinationKeyTouchListener listener;

    public CombinationKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;
        invalidate();
    }

    public void setOnCombinationKeyTouchListener(OnCombinationKeyTouchListener listener) {
        this.listener = listener;
    }

    private int keyAt(float x, float y) {
        // The centre zone is one third of the shorter side wide. For a 300 x 300 view, third is
        // 100, so an offset of up to 50 from the centre on an axis counts as no direction on that
        // axis.
        float third = Math.min(getWidth(), getHeight()) / 3.0f;
        float dx = x - getWidth() / 2.0f;
        float dy = y - getHeight() / 2.0f;
        // An offset exactly on the boundary, dx = ±third/2, still counts as centre.
        int horizontal = dx < -third / 2 ? 0 : dx > third / 2 ? 1 : -1;
        int vertical = dy < -third / 2 ? 2 : dy > third / 2 ? 3 : -1;
        if (horizontal == -1) {
            return vertical;
        }
        if (vertical == -1) {
            return horizontal;
        }
        // For a diagonal, h is 0 or 1 and v is 2 or 3. For example, right (1) with down (3) gives
        // 4 + 2 + 1 = 7, and left with up gives 4.
        return 4 + horizontal * 2 + (vertical - 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // getX and getY read pointer index 0, so only the first finger decides the key.
                int key = keyAt(event.getX(), event.getY());
                if (key != currentKey && listener != null) {
                    if (key == -1) {
                        listener.onRelease();
                    } else {
                        listener.onCombinationChanged(key, event.getPointerId(0));
                    }
                }
                // Stored even when no listener is set, so a listener set mid-gesture hears only
                // later changes.
                currentKey = key;
                setPressed(key != -1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release is sent on lift even when the finger was already in the centre zone
                // and a release was reported then.
                if (listener != null) {
                    listener.onRelease();
                }
                currentKey = -1;
                setPressed(false);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        float third = Math.min(getWidth(), getHeight()) / 3.0f;
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Each label is drawn one third out from the centre at text size third/2; for 300 x 300
        // that is 100 px out at size 50.
        paint.setTextSize(third / 2);
        String[] labels = LABELS[keyType == 2 ? 1 : 0];
        canvas.drawText(labels[0], cx - third, cy, paint);
        canvas.drawText(labels[1], cx + third, cy, paint);
        canvas.drawText(labels[2], cx, cy - third, paint);
        canvas.drawText(labels[3], cx, cy + third, paint);
    }

    public interface OnCombinationKeyTouchListener {
        void onRelease();

        void onCombinationChanged(int keyNum, int slotNum);
    }
}
