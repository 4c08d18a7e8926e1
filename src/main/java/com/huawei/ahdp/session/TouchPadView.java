package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the session cursor over the remote desktop. Flag 1 is touch pad mode and flag 2 a touchpad
 * source; pointer states are the inputs that drive the cursor (2 a mouse, 4 and 8 the touch pad).
 * The cursor is drawn while it is enabled and visible and one of these, or mouse mode, is on.
 * The server's cursor image is used when server cursors are enabled, else a plain arrow.
 */
public class TouchPadView extends View {
    private int flags;
    private int pointerStates;
    private int cursorX;
    private int cursorY;
    private boolean cursorVisible = true;
    private boolean cursorEnabled = true;
    private boolean serverCursorEnabled;
    private boolean mouseMode;
    private Bitmap cursorImage;
    private int hotX;
    private int hotY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float zoomScale = 1.0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path arrow = new Path();

    public TouchPadView(Context context) {
        super(context);
        float unit = getResources().getDisplayMetrics().density;
        arrow.moveTo(0, 0);
        arrow.lineTo(0, 18 * unit);
        arrow.lineTo(5 * unit, 13 * unit);
        arrow.lineTo(12 * unit, 13 * unit);
        arrow.close();
    }

    public void addFlag(int flag) {
        flags |= flag;
        invalidate();
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
        invalidate();
    }

    public void addPointerState(int state) {
        pointerStates |= state;
        invalidate();
    }

    public void removePointerState(int state) {
        pointerStates &= ~state;
        invalidate();
    }

    public void setCursorVisibility(int state) {
        addPointerState(state);
    }

    public int getCursorX() {
        return cursorX;
    }

    public int getCursorY() {
        return cursorY;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public void setCursorVisible(boolean visible) {
        cursorVisible = visible;
        invalidate();
    }

    public void setCursorEnabled(boolean enabled) {
        cursorEnabled = enabled;
        invalidate();
    }

    public void setServerCursorEnabled(boolean enabled) {
        serverCursorEnabled = enabled;
        invalidate();
    }

    public void setMouseMode(boolean mouseMode) {
        this.mouseMode = mouseMode;
        invalidate();
    }

    /**
     * A null bitmap selects the plain arrow; hotX and hotY are in remote pixels.
     */
    public void setCursorImage(Bitmap bitmap, int hotX, int hotY, boolean visible) {
        cursorImage = bitmap;
        this.hotX = hotX;
        this.hotY = hotY;
        cursorVisible = visible;
        invalidate();
    }

    public void setCursorPosition(int x, int y) {
        cursorX = x;
        cursorY = y;
        invalidate();
    }

    /**
     * Moves the cursor by a delta and keeps it within 0..maxWidth and 0..maxHeight.
     */
    public void moveCursor(int dx, int dy, int maxWidth, int maxHeight) {
        cursorX = Math.max(0, Math.min(cursorX + dx, maxWidth));
        cursorY = Math.max(0, Math.min(cursorY + dy, maxHeight));
        invalidate();
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        invalidate();
    }

    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
        invalidate();
    }

    public boolean isCursorShown() {
        return cursorEnabled && cursorVisible
                && ((flags & 3) != 0 || mouseMode || (pointerStates & 14) != 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isCursorShown()) {
            return;
        }
        if (serverCursorEnabled && cursorImage != null) {
            // The server image is in remote pixels and is drawn at the surface scale.
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX * zoomScale, scaleY * zoomScale);
            matrix.postTranslate(cursorX - hotX * scaleX * zoomScale, cursorY - hotY * scaleY * zoomScale);
            canvas.drawBitmap(cursorImage, matrix, null);
            return;
        }
        canvas.save();
        canvas.translate(cursorX, cursorY);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawPath(arrow, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}
