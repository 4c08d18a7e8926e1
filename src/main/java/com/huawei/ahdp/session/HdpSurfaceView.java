/*
 * Shows the remote session display and turns touches on it into session input events for a
 * SessionViewGestureListener owner. The constructor reads two system tap switches, fixes the
 * buffer size and builds five gesture detectors, each wired to a proxy listener. handleTouchEvent
 * sends each MotionEvent either to the server gesture detector (server mode with touch pad mode
 * off) or through the single, double and optional triple and touch pad detectors. The proxies
 * check isServerMode before passing callbacks to inner listeners, which call the owner's listener.
 * Surface callbacks may draw a waiting picture, create or release the native main surface when
 * hosted by a VmWindow, and post onServerReady; onMeasure scales the fixed buffer size for layout.
 */
package com.huawei.ahdp.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.model.HdpNatives;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.session.gesture.DoubleGestureDetector;
import com.huawei.ahdp.session.gesture.PointerInfo;
import com.huawei.ahdp.session.gesture.ServerGestureDetector;
import com.huawei.ahdp.session.gesture.SingleGestureDetector;
import com.huawei.ahdp.session.gesture.TouchPadGestureDetector;
import com.huawei.ahdp.session.gesture.TripleGestureDetector;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.Log;

import java.util.List;

public class HdpSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Per-axis layout factors; onMeasure multiplies width and height by these and by zoomScale,
     * and each setter requests a new layout.
     */
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float zoomScale = 1.0F;
    /**
     * Buffer size in pixels, set by the constructor and fixSurfaceSize; also used for the waiting
     * picture bounds, measured size and bitmap fetches.
     */
    private int width;
    private int height;
    /**
     * Set by surfaceCreated and fixSurfaceSize and cleared by surfaceDestroyed; captureBitmap
     * returns null while it is false.
     */
    private boolean surfaceReady;
    private boolean tripleGestureEnabled;
    /**
     * Together with touchPadMode this decides routing: see isServerMode.
     */
    private boolean serverMode;
    private boolean touchPadMode;
    /**
     * Starts true and is cleared the first time surfaceCreated takes the waiting picture path, so
     * later surface creations skip it.
     */
    private boolean showWaitPicPending = true;
    /**
     * Passed to the touch pad detector on every event while touch pad mode is on.
     */
    private boolean touchPadDragEnabled = false;
    
    //单击右键开关
    private int secondaryTapSwitch;
    //点击左键开关
    private int touchPadTapSwitch;

    /**
     * Each detector is created once in the constructor and kept for the life of the view; its
     * callbacks go through a proxy that checks the current mode.
     */
    private SingleGestureDetector singleGestureDetector;
    private DoubleGestureDetector doubleGestureDetector;
    private TripleGestureDetector tripleGestureDetector;
    private ServerGestureDetector serverGestureDetector;
    private TouchPadGestureDetector touchPadGestureDetector;

    /**
     * 1 when the hosting activity is a VmWindow, otherwise 0; surfaceCreated creates and
     * surfaceDestroyed releases the native main surface only for 1.
     */
    private int hdpType;
    private Activity activity;
    /**
     * Created on the constructing thread; surfaceCreated posts onServerReady through it so the
     * owner hears about it after the surface callback returns.
     */
    private Handler handler;
    private SessionViewGestureListener gestureListener;

    public HdpSurfaceView(Context context, int width, int height,
            SessionViewGestureListener gestureListener)
    {
        super(context);
        Log.i("HdpSurfaceView", "HdpSurfaceView initialize, width: " + width
                + ", height: " + height);

        // The cast requires the context to be an Activity, otherwise it throws ClassCastException.
        activity = (Activity)context;
        if (activity instanceof VmWindow)
            hdpType = 1;

        handler = new Handler();
        this.width = width;
        this.height = height;
        this.gestureListener = gestureListener;

        // Both switches fall back to 1 when the system setting is missing, and they are read only
        // here, so a settings change applies to views built afterwards.
        touchPadTapSwitch = Settings.System.getInt(context.getContentResolver(),
                "touch_pad_function_tap", 1);
        secondaryTapSwitch = Settings.System.getInt(context.getContentResolver(),
                "touch_pad_function_secondary_click", 1);
        Log.i("HdpSurfaceView",
                "HdpSurfaceView initialize, mtapSwitch: " + touchPadTapSwitch + " mSecondaryTapSwitch:" + secondaryTapSwitch);

        getHolder().setFormat(2);
        getHolder().addCallback(this);
        // The buffer stays at this size whatever the layout size is; onMeasure scales only the
        // on-screen size.
        getHolder().setFixedSize(this.width, this.height);

        // Every detector gets a proxy rather than the plain listener, so callbacks are filtered
        // against server mode at the moment they fire.
        singleGestureDetector = new SingleGestureDetector(context,
                new SessionGestureListenerProxy(), null, true);

        doubleGestureDetector = new DoubleGestureDetector(context, null,
                new SessionDoubleGestureListenerProxy());

        tripleGestureDetector = new TripleGestureDetector(
                new SessionTripleGestureListenerProxy(), this.getContext());

        touchPadGestureDetector = new TouchPadGestureDetector(
                new SessionTouchpadGestureListener());

        serverGestureDetector = new ServerGestureDetector(
                new SessionServerGestureListenerProxy());
    }

    // Server gestures take over only while server mode is on and touch pad mode is off
    static boolean isServerMode(HdpSurfaceView view)
    {
        return view.serverMode && !view.touchPadMode;
    }

    /**
     * Draws one frame: the connecting background stretched over the whole buffer, then the loading
     * string centred in white. lockCanvas and unlockCanvasAndPost must stay paired, as the post
     * pushes the frame to the screen.
     */
    private void showWaitPic(SurfaceHolder holder)
    {
        if (activity == null)
        {
            Log.w("HdpSurfaceView",
                    "activity is null , can't show Wait Pic, hdpType:"
                            + hdpType);
            return;
        }

        Log.i("HdpSurfaceView", "Begin show Wait Pic, hdpType:" + hdpType);
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(
                BitmapFactory.decodeResource(activity.getResources(),
                        R.drawable.vm_connecting_backgroud),
                null,
                new RectF(0, 0, this.width, this.height), null);

        RectF bounds = new RectF(0, 0, this.width, this.height);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(8);

        paint.setTextSize(40f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        String text = activity.getString(R.string.vm_loading);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontTotalHeight = fontMetrics.bottom - fontMetrics.top;
        // Baseline shift that centres the text box vertically: with top -38 and bottom 10 the
        // height is 48 and offY is 24 - 10 = 14, so the text spans centerY - 24 to centerY + 24.
        float offY = fontTotalHeight / 2 - fontMetrics.bottom;
        float newY = bounds.centerY() + offY;
        canvas.drawText(text, bounds.centerX(), newY, paint);

        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Only serverMode is checked here, so the detector is reset even when touch pad mode is on.
     */
    public void resetServerGesture()
    {
        if (serverMode)
            serverGestureDetector.reset();
    }

    /**
     * In server mode with touch pad mode off the event is always reported as handled; otherwise
     * the result is true if any detector that saw it returned true.
     */
    public boolean handleTouchEvent(MotionEvent motion_event, TouchPadGestureDetector.TouchEventSource source, int pad_number)
    {
        if ((serverMode) && (!touchPadMode))
        {
            if (tripleGestureEnabled)
            {
                // With triple gestures on, the double and triple detectors still see server mode
                // events; their proxies drop most callbacks, but double tap up still reports
                // onGestureEnd and a triple tap is forwarded.
                doubleGestureDetector.onTouchEvent(motion_event);

                tripleGestureDetector.onTouchEvent(motion_event);
            }
            serverGestureDetector.onTouchEvent(motion_event);

            return true;
        }

        // Non-short-circuit | so the double detector still gets every event when the single
        // detector consumes it; || would starve it of events and break two-finger gestures.
        boolean event = singleGestureDetector.onTouchEvent(motion_event)
                | doubleGestureDetector.onTouchEvent(motion_event);
        if (tripleGestureEnabled)
        {
            event |= tripleGestureDetector.onTouchEvent(motion_event);
        }
        if (touchPadMode)
        {
            // The touch pad detector runs after the others and only adds to the result; it gets
            // the drag setting and pad number as they are now.
            event |= touchPadGestureDetector.handleTouchEvent(motion_event, source, touchPadDragEnabled, pad_number);
        }

        return event;
    }

    /**
     * Marks the surface ready even before surfaceCreated, so captureBitmap works right after a
     * resize request.
     */
    public void fixSurfaceSize(int width, int height)
    {
        Log.i("HdpSurfaceView", "fixSurfaceSize, width: " + width + ", height: "
                + height);
        this.width = width;
        this.height = height;
        getHolder().setFixedSize(width, height);

        surfaceReady = true;
    }

    /**
     * Asks SessionState to fetch a cached bitmap at the current buffer size, then returns its last
     * bitmap; returns null while the surface is not ready.
     */
    public Bitmap captureBitmap()
    {
        Bitmap capture = null;
        if (surfaceReady) {
            SessionState.getInstance().fetchCacheBitmap(width, height);
            capture = SessionState.getInstance().getLastBitmap();
        }
        return capture;
    }

    /**
     * Returns false only for events whose source has every SOURCE_TOUCHPAD bit and when the
     * secondary click switch is not 1; touch screen events are always allowed.
     */
    public boolean isSecondaryClickAllowed(MotionEvent event)
    {
        //触摸板鼠标，并且单击右键选项开关关闭
        if (((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
                && (secondaryTapSwitch != 1))
        {
            return false;
        }

        return true;
    }

    public void setServerMode(boolean serverMode) {
        this.serverMode = serverMode;
    }

    public void setTripleGestureEnabled(boolean enabled) {
        this.tripleGestureEnabled = enabled;
    }

    public void setTouchPadDragEnabled(boolean dragEnabled) {
        this.touchPadDragEnabled = dragEnabled;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        requestLayout();
    }

    /**
     * Hands the scale detector to the double detector for pinch handling.
     */
    public void onScale(ScaleGestureDetector detector) {
        doubleGestureDetector.setScaleDetector(detector);
    }

    /**
     * While true, handleTouchEvent skips the server path and adds the touch pad detector to the
     * normal chain.
     */
    public void setTouchPadMode(boolean editMode) {
        this.touchPadMode = editMode;
    }

    /**
     * One factor applied to both axes on top of scaleX and scaleY.
     */
    public void setZoomScale(float scaleX) {
        this.zoomScale = scaleX;
        requestLayout();
    }

    /**
     * The measure specs are ignored after super: the size is the buffer size times both factors,
     * rounded half up, e.g. 1000 * 0.6667 * 1.0 + 0.5 = 667.2, giving 667.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = (int)(this.width * this.scaleX * this.zoomScale
                + 0.5F);
        int measuredHeight = (int)(this.height * this.scaleY * this.zoomScale
                + 0.5F);

        setMeasuredDimension(measuredWidth,measuredHeight);
    }

    /**
     * Touches delivered to the view itself use the view source and pad number 0; other callers can
     * pass their own source and pad through handleTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event,
                TouchPadGestureDetector.TouchEventSource.HDP_SURFACE_VIEW, 0);
    }

    /**
     * True only when the tap switch read at construction is exactly 1.
     */
    public boolean isTapEnabled()
    {
        return touchPadTapSwitch == 1;
    }

    /**
     * Same rule as isSecondaryClickAllowed but for the tap switch; single and double taps are both
     * gated by it.
     */
    public  boolean isTapAllowed(MotionEvent event)
    {
        //触摸板鼠标，并且点击左键选项开关关闭
        if (((event.getSource() & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
                && (touchPadTapSwitch != 1))
        {
            return false;
        }

        return true;
    }

    /**
     * Only logs, since the buffer size is fixed by setFixedSize.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        Log.i("HdpSurfaceView", "change: width: " + width + ", height: "
                + height);
    }

    /**
     * Reads Enable_MediaCodec from UserConfigs.ini; the waiting picture is drawn only when it is
     * pending, media codec is off, the device is not low end and the model is not the excluded
     * one.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        boolean enableMediaCodec = HDPSettings.Assets.getInt(getContext(),
                "UserConfigs.ini",
                "Enable_MediaCodec") == 1;

        Log.i("HdpSurfaceView", "surfaceCreated mWidth:" + this.width
                + ", mHeight:" + this.height + ", hdpType:" + hdpType
                + ", enableMediaCodec:" + enableMediaCodec);

        if ((showWaitPicPending) && (!enableMediaCodec)
                && (!ClientTypeUtil.GetInstance().IsLowEndDevice()))
        {
            // One device model is excluded from the waiting picture by an exact Build.MODEL match.
            boolean isHaierDevice = "XBHG6760".equals(Build.MODEL);
            Log.i("ClientTypeUtil", "build model " + Build.MODEL + " is "
                    + (isHaierDevice ? "" : "not ") + "haier android device");

            if (!isHaierDevice)
            {
                Log.i("HdpSurfaceView", "showWaitPicByActivity..");
                // Cleared before the VmWindow check, so a host that is not a VmWindow also loses
                // the waiting picture for later surfaces.
                this.showWaitPicPending = false;

                // The wait layout is swapped for the drawn picture only for a VmWindow.
                if (this.activity != null)
                    if ((this.activity instanceof VmWindow)) {
                        ((VmWindow) this.activity).hideWaitLayout();
                        // Drawing happens before the native surface is created, so the picture
                        // shows until the native side draws over it.
                        showWaitPic(holder);
                    }
            }
        }

        Surface surface = holder.getSurface();
        if (hdpType == 1) {
            // The start mode handed to the native side differs for low-end devices.
            int startMode = ClientTypeUtil.GetInstance().IsLowEndDevice() ? 0x11 : 9;
            HdpNatives.nHdpCreateMainSurface(surface,
                    startMode);
        }

        // Posted rather than called directly, so onServerReady runs after this callback and the
        // rest of surface creation have finished.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (gestureListener != null)
                    gestureListener.onServerReady();
            }
        });

        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so captureBitmap stops fetching while the surface goes away.
        Log.v("HdpSurfaceView", "surfaceDestroyed");
        surfaceReady = false;

        // A VmWindow host releases the native surface; any other host instead fetches a cached
        // bitmap at the current size, but only while the owner reports an active session.
        if (hdpType == 1)
            HdpNatives.nHdpReleaseMainSurface();
        else if ((gestureListener != null)
                && (gestureListener.isSessionActive()))
            SessionState.getInstance().fetchCacheBitmap(this.width, this.height);
    }

    /**
     * Callbacks the view sends to its owner, with coordinates in view pixels; isSessionActive and
     * isServerGestureEnabled are queries the view asks rather than events.
     */
    public static abstract interface SessionViewGestureListener
    {
        public abstract void onTripleTap();

        public abstract void onSingleTap(float x, float y);

        public abstract void onDoubleTap2(float x, float y);

        public abstract void onSecondaryClick(float x, float y);

        public abstract void onLongPress2(float x, float y);

        public abstract void onTwoFingerScroll(float x, float y, float scrollY);

        public abstract void onPress();

        public abstract void onClickStart();

        public abstract void onTapUp();

        public abstract void onGestureEnd();

        public abstract void onPressRelease(float x, float y);

        public abstract void onDrag(float x, float y,
                                    float deltaX, float deltaY);

        public abstract void onServerGesture(List<PointerInfo> pointers, int distance);

        public abstract void onTripleGesture(int multiTouchType);

        public abstract boolean isSessionActive();

        public abstract boolean isServerGestureEnabled();

        public abstract void onServerReady();

        public abstract void onTouchPadMove(int deltaX, int deltaY, long eventTime);
    }

    /**
     * Plain listener behind SessionTripleGestureListenerProxy; only onTripleTap does anything, and
     * the proxy calls the owner directly for triple gestures.
     */
    private class SessionTripleGestureListener
            implements TripleGestureDetector.OnTripleGestureListener
    {
        SessionTripleGestureListener()
        {
        }

        @Override
        public boolean onTripleTap(MotionEvent event) {
            Log.v("HdpSurfaceView", "triple tap");
            if (gestureListener != null) {
                gestureListener.onTripleTap();
            }
            return true;
        }

        @Override
        public void onTripleGesture(int event) {
        }
    }

    /**
     * Turns touch pad movement into relative move events, for several pointers (onMove) or one
     * tracked pointer (onRockerMove).
     */
    private class SessionTouchpadGestureListener
            implements TouchPadGestureDetector.OnTouchPadGestureListener
    {
        /**
         * lastX and lastY serve onRockerMove, and the pointer arrays serve onMove; firstEvent and
         * lastEventTime are shared by both and reset by onEnd.
         */
        private long lastEventTime;
        private int lastX;
        private int lastY;
        private int[] pointerXs = new int[5];
        private int[] pointerYs = new int[5];
        private boolean firstEvent = true;
        private int lastPointerCount = 1;

        SessionTouchpadGestureListener()
        {
        }

        @Override
        public boolean onMove(MotionEvent e)
        {
            // More than five pointers are ignored entirely, leaving the stored positions as they
            // were.
            int pointerCount = e.getPointerCount();
            if (pointerCount > 5) {
                return false;
            }

            int i=0;
            int[] pointerXsTemp = new int[pointerCount];
            int[] pointerYsTemp = new int[pointerCount];
            for (i = 0; i < pointerCount; i++) {
                pointerXsTemp[i] = ((int)e.getX(i));
                pointerYsTemp[i] = ((int)e.getY(i));
            }

            // A move is reported only when the pointer count matches the previous event; deltas of
            // all pointers are summed, so two fingers each moving 3 pixels right give dx 6.
            if ((!firstEvent) && (lastPointerCount == pointerCount)) {
                int dx = 0;
                int dy = 0;
                for (int i1 = 0; i1 < pointerCount; i1++)
                {
                    dx += pointerXsTemp[i1] - pointerXs[i1];
                    dy += pointerYsTemp[i1] - pointerYs[i1];
                }

                if (gestureListener != null) {
                    // The time argument is the milliseconds since the previous recorded event.
                    gestureListener.onTouchPadMove(dx, dy, e.getEventTime() - lastEventTime);
                }
            }

            // State is updated even when nothing was reported, so a change in pointer count only
            // re-bases the positions and emits no jump.
            firstEvent = false;
            lastEventTime = e.getEventTime();
            lastPointerCount = e.getPointerCount();

            for ( i = 0; i < pointerCount; i++) {
                pointerXs[i] = pointerXsTemp[i];
                pointerYs[i] = pointerYsTemp[i];
            }

            // Unused slots are zeroed so the arrays hold only the current pointers.
            for (i = pointerCount; i < 5; i++) {
                pointerXs[i] = 0;
                pointerYs[i] = 0;
            }

            return false;
        }

        @Override
        public boolean onRockerMove(MotionEvent e,int pointId) {

            // Follows a single pointer by its id rather than its index, since indexes can shift as
            // other pointers come and go.
            int index = e.findPointerIndex(pointId);

            int curX = (int)e.getX(index);
            int curY = (int)e.getY(index);

            if (!firstEvent) {
                int dx = curX - lastX;
                int dy = curY - lastY;

                if (gestureListener != null) {
                    gestureListener.onTouchPadMove(dx, dy, e.getEventTime() - lastEventTime);
                }
            }

            firstEvent = false;
            lastEventTime = e.getEventTime();
            lastX = curX;
            lastY= curY;

            return false;
        }

        @Override
        public boolean onEnd(MotionEvent e) {
            // The next move after this only records positions, so a new stroke does not report a
            // jump from the old one.
            firstEvent = true;
            return false;
        }
    }

    /**
     * Forwards server gestures to the owner; with no owner, server gestures count as disabled.
     */
    private class SessionServerGestureListener
            implements ServerGestureDetector.ServerGestureListener
    {
        SessionServerGestureListener()
        {
        }

        @Override
        public void onServerGesture(List<PointerInfo> curPointers, int pointerCount) {
            if (gestureListener != null)
                gestureListener.onServerGesture(curPointers, pointerCount);
        }

        @Override
        public boolean isServerGestureEnabled()
        {
            if (gestureListener != null) {
                return gestureListener.isServerGestureEnabled();
            }
            return false;
        }
    }

    private class SessionServerGestureListenerProxy
            implements ServerGestureDetector.ServerGestureListener
    {
        /**
         * Used only for the enable check; onServerGesture below calls the owner directly.
         */
        private HdpSurfaceView.SessionServerGestureListener serverListener = new HdpSurfaceView.SessionServerGestureListener();

        public SessionServerGestureListenerProxy()
        {
        }

        @Override
        public void onServerGesture(List<PointerInfo> pids, int pointerCount)
        {
            // Gestures are dropped unless in server mode with touch pad mode off.
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                HdpSurfaceView.this.gestureListener.onServerGesture(pids,
                        pointerCount);
            }
        }

        @Override
        public boolean isServerGestureEnabled()
        {
            boolean enabled = false;

            // Outside server mode gestures are disabled whatever the owner says.
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                enabled = this.serverListener.isServerGestureEnabled();
            } else {
                enabled = false;
            }
            return enabled;
        }
    }

    private class SessionTripleGestureListenerProxy
            implements TripleGestureDetector.OnTripleGestureListener
    {
        private HdpSurfaceView.SessionTripleGestureListener tripleListener = new HdpSurfaceView.SessionTripleGestureListener();

        public SessionTripleGestureListenerProxy()
        {
        }

        @Override
        public boolean onTripleTap(MotionEvent event)
        {
            boolean ok = false;

            // The condition reduces to server mode with triple gestures off; in every other case
            // the tap is forwarded, e.g. server mode with triple on forwards it.
            if (((!HdpSurfaceView.isServerMode(HdpSurfaceView.this)) || (!HdpSurfaceView.this.tripleGestureEnabled))
                    && (HdpSurfaceView.isServerMode(HdpSurfaceView.this)))
            {
                ok = false;
            } else {
                this.tripleListener.onTripleTap(event);
                ok = true;
            }
            return ok;
        }

        @Override
        public void onTripleGesture(int event_type)
        {
            // Triple gestures reach the owner only outside server mode with triple gestures on.
            if ((!HdpSurfaceView.isServerMode(HdpSurfaceView.this)) && (HdpSurfaceView.this.tripleGestureEnabled))
                HdpSurfaceView.this.gestureListener.onTripleGesture(event_type);
        }
    }

    /**
     * Filters double gesture callbacks: tap, drag, move and pinch scroll are dropped in server
     * mode, while double tap up is always forwarded.
     */
    private class SessionDoubleGestureListenerProxy
            implements DoubleGestureDetector.OnDoubleGestureListener
    {
        private HdpSurfaceView.SessionDoubleGestureListener doubleListener = new HdpSurfaceView.SessionDoubleGestureListener();

        public SessionDoubleGestureListenerProxy()
        {
        }

        @Override
        public boolean onTapEvent(MotionEvent event)
        {
            boolean ok = false;

            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                this.doubleListener.onTapEvent(event);
                ok = true;
            }
            return ok;
        }

        @Override
        public boolean onTouchDrag(MotionEvent event)
        {
            boolean ok = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                // Calls the owner directly with the same effect as the inner listener's
                // onTouchDrag.
                if (HdpSurfaceView.this.gestureListener != null)
                    HdpSurfaceView.this.gestureListener.onClickStart();
                ok = true;
            }
            return ok;
        }

        /**
         * Not gated by mode, so onGestureEnd reaches the owner in server mode too.
         */
        @Override
        public boolean onDoubleTapUp(MotionEvent event)
        {
            if (HdpSurfaceView.this.gestureListener != null)
                HdpSurfaceView.this.gestureListener.onGestureEnd();
            return true;
        }

        @Override
        public boolean onMoveEvent(MotionEvent event)
        {
            boolean press = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                press = false;
            } else {
                // Calls the owner directly, matching the inner listener's onMoveEvent.
                if (gestureListener != null) {
                    gestureListener.onTapUp();
                }
                press = true;
            }
            return press;
        }

        @Override
        public boolean onPinchScroll(MotionEvent e1, MotionEvent e2)
        {
            boolean rs = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                rs = false;
            } else {
                doubleListener.onPinchScroll(e1, e2);
                rs = true;
            }
            return rs;
        }
    }

    /**
     * Maps two-finger gestures to owner events: tap to secondary click, pinch scroll to two-finger
     * scroll, move to tap up and double tap up to gesture end.
     */
    private class SessionDoubleGestureListener
            implements DoubleGestureDetector.OnDoubleGestureListener
    {
        SessionDoubleGestureListener()
        {
        }

        @Override
        public boolean onTouchDrag(MotionEvent event)
        {
            if (gestureListener != null)
                gestureListener.onClickStart();
            return true;
        }

        @Override
        public boolean onPinchScroll(MotionEvent e1, MotionEvent e2)
        {
            // Despite its name deltaX holds the vertical difference of the two events, e.g. y 500
            // then 460 gives 40, positive when moving up; it is passed as scrollY.
            float deltaX = e1.getY() - e2.getY();
            if (gestureListener != null) {
                gestureListener.onTwoFingerScroll(e1.getX(), e1.getY(), deltaX);
            }
            return true;
        }

        @Override
        public boolean onTapEvent(MotionEvent event)
        {
            // A two-finger tap is sent as a secondary click, gated by the secondary click switch
            // through isSecondaryClickAllowed.
            if ((gestureListener != null) && (isSecondaryClickAllowed(event))) {
                gestureListener.onSecondaryClick(event.getX(),
                        event.getY());
            }
            return true;
        }

        @Override
        public boolean onDoubleTapUp(MotionEvent event)
        {
            if (HdpSurfaceView.this.gestureListener != null) {
                HdpSurfaceView.this.gestureListener.onGestureEnd();
            }
            return true;
        }

        @Override
        public boolean onMoveEvent(MotionEvent event) {
            // A two-finger move ends any pending tap on the owner's side.
            if (gestureListener != null) {
                gestureListener.onTapUp();
            }

            return true;
        }
    }
    /**
     * Filters single gesture callbacks against server mode; when dropped, boolean callbacks return
     * false.
     */
    private class SessionGestureListenerProxy extends
            SingleGestureDetector.SimpleOnGestureListener
    {
        /**
         * Shadows the outer gestureListener: in this class this.gestureListener is the inner
         * SessionGestureListener, and the owner is reached as HdpSurfaceView.this.gestureListener.
         */
        private HdpSurfaceView.SessionGestureListener gestureListener = new HdpSurfaceView.SessionGestureListener();

        public SessionGestureListenerProxy()
        {
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            boolean ok = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                this.gestureListener.onUp(event);
                ok = true;
            }
            return ok;
        }

        @Override
        public void onLongPressUp(MotionEvent event)
        {
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this))
                return;
            this.gestureListener.onLongPressUp(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            boolean ok = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                this.gestureListener.onDoubleTap(event);
                ok = true;
            }
            return ok;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            boolean ok = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                // Goes to the owner directly, matching the inner listener's onDown.
                if (HdpSurfaceView.this.gestureListener != null) {
                    HdpSurfaceView.this.gestureListener.onPress();
                }
                ok = true;
            }

            return ok;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this))
                return;
            this.gestureListener.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2,
                                float distanceX, float distanceY)
        {
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this))
                return false;
            // Returns false whether or not the inner listener ran.
            this.gestureListener.onScroll(event1, event2, distanceX, distanceY);

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            boolean ok = false;
            if (HdpSurfaceView.isServerMode(HdpSurfaceView.this)) {
                ok = false;
            } else {
                this.gestureListener.onSingleTapUp(event);
                ok = true;
            }

            return ok;
        }
    }

    /**
     * Maps single-finger gestures to owner events; longPressActive is set by onLongPress and
     * cleared on release, and while it is set scrolls become drags.
     */
    private class SessionGestureListener extends
            SingleGestureDetector.SimpleOnGestureListener
    {
        boolean longPressActive = false;

        SessionGestureListener()
        {
        }

        @Override
        public boolean onUp(MotionEvent event)
        {
            // onTapUp is always sent; onPressRelease follows only when a long press is active,
            // which is then cleared.
            if (gestureListener != null)
                gestureListener.onTapUp();
            if ((longPressActive) && (gestureListener != null))
            {
                gestureListener.onPressRelease(event.getX(), event.getY());
                longPressActive = false;
            }
            return true;
        }

        @Override
        public void onLongPressUp(MotionEvent event) {
            // Both events are sent even if no long press was recorded, and the flag is cleared
            // afterwards.
            if (gestureListener != null) {
                gestureListener.onTapUp();
                gestureListener.onPressRelease(event.getX(), event.getY());
            }
            longPressActive = false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event)
        {
            // Single taps are dropped for touch pad events while the tap switch is off.
            if ((gestureListener != null) && (isTapAllowed(event))) {
                gestureListener.onSingleTap(event.getX(), event.getY());
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            if (gestureListener != null)
            {
                // onClickStart comes before onLongPress2 so the owner can start the press before
                // handling the long press position.
                gestureListener.onClickStart();
                gestureListener.onLongPress2(event.getX(),
                        event.getY());
            }

            longPressActive = true;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            if (gestureListener != null)
                gestureListener.onPress();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            // Double taps use the same tap switch as single taps.
            if ((gestureListener != null) && (isTapAllowed(event))) {
                gestureListener.onDoubleTap2(event.getX(),
                        event.getY());
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY)
        {
            // Only during a long press: the current position and the detector's scroll distances
            // are passed as deltas; returns false either way.
            if ((longPressActive) && (gestureListener != null)) {
                gestureListener.onDrag(e2.getX(), e2.getY(),
                        distanceX, distanceY);
            }

            return false;
        }

    }

}
