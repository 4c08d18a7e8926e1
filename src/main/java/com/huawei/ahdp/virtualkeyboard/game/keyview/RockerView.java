/*
 * Draws a joystick: a circular area filling the smaller side of the view and a smaller knob that
 * follows the finger, clamped so it stays inside the area. Touch events go through
 * RockerViewTouchDispatcher with two listeners. touchListener presses, moves and releases the
 * knob, and outsideTouchListener passes events to the OnVirtualKeyListener. Once the knob is
 * farther from the center than its own radius, computeRockerPosition turns the offset into an
 * angle and a 4- or 8-way direction for the angle and shake listeners. onDraw both paints and
 * recomputes centerPoint and outerRadius from the measured size, so the position math uses the
 * values from the last draw.
 */
package com.huawei.ahdp.virtualkeyboard.game.keyview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.OnMultiEventListener;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 摇杆view定义
 */
public class RockerView extends View {
    // 日志TAG
    private static final String TAG = RockerView.class.getSimpleName();

    // 回调模式，为CALL_BACK_MODE_MOVE时每次移动都回调，否则只在方向改变时回调
    private int directionMode = CALL_BACK_MODE_MOVE;

    // 外部扇区背景色
    private int areaColor;
    // 摇杆扇区高亮颜色 按下时显示
    private int areaHighlightColor;
    // 摇杆图片 自定义背景图片
    private Bitmap rockerBitmap;
    // 摇杆颜色
    private int rockerColor;
    // 摇杆显示的文本
    private String rockerText;
    // 摇杆文本大小
    private int rockerTextSize;
    // 扇区背景图片资源
    private Bitmap areaBitmap;
    // 扇区高亮位图
    private Bitmap areaHighlightBitmap;
    // 扇区背景类型
    private int areaBackgroundType = BACKGROUND_TYPE_NONE;
    // 扇区高亮类型
    private int areaHighlightType = BACKGROUND_TYPE_NONE;
    // 摇杆背景类型
    private int rockerBackgroundType = BACKGROUND_TYPE_NONE;

    // 扇区背景画笔
    private Paint areaPaint;
    // 摇杆背景及文本画笔
    private Paint textPaint;

    // 方向模式，4向或8向
    private int shakeMode;

    // 是否按下
    private boolean pressed = false;

    // 中心位置坐标
    private Point centerPoint;

    // 摇杆位置坐标
    private Point rockerPoint;

    // 大圆半径
    private int outerRadius;

    // 摇杆半径
    private int rockerRadius;

    // 当前方向
    private int currentDirection = DIRECTION_CENTER;

    // 角度监听接口
    private OnAngleChangeListener angleListener;

    // 方向监听接口
    private OnShakeListener shakeListener;

    // 虚拟按键监听接口
    private OnVirtualKeyListener virtualKeyListener;

    /**
     * onAngleChanged gets whole degrees because computeRockerPosition rounds; 90 points straight
     * down and 270 straight up, since screen y grows downward.
     */
    public interface OnAngleChangeListener {
        /**
         * 摇杆移动超出摇杆半径时回调角度
         *
         * @param angle 摇杆相对中心的角度，取值0-359， 右边角度为0，顺时针增加。
         */
        void onAngleChanged(double angle);

        /**
         * 当摇杆被按下时调用
         */
        void onPressed();

        /**
         * 当摇杆释放时调用
         */
        void onReleased();
    }

    /**
     * Directions come from computeRockerPosition using the mode passed to setShakeListener; in
     * 4-way mode only left, right, up and down are reported.
     */
    public interface OnShakeListener {
        /**
         * 当摇杆方向发生变化时调用
         *
         * @param direction 当前摇杆所在的位置
         *                  <ul>
         *                  <li>{@link #DIRECTION_LEFT}左 </li>
         *                  <li>{@link #DIRECTION_RIGHT}右</li>
         *                  <li>{@link #DIRECTION_DOWN}下</li>
         *                  <li>{@link #DIRECTION_UP}上</li>
         *                  <li>{@link #DIRECTION_DOWN_LEFT}左下</li>
         *                  <li>{@link #DIRECTION_DOWN_RIGHT}右下 </li>
         *                  <li>{@link #DIRECTION_UP_LEFT}左上</li>
         *                  <li>{@link #DIRECTION_UP_RIGHT}右上</li>
         *                  </ul>
         */
        void onShakeDirection(int direction);

        /**
         * 当摇杆被按下时调用
         */
        void onShakePressed();

        /**
         * 当摇杆释放时调用
         */
        void onShakeReleased();
    }

    /**
     * 背景是颜色
     */
    private static final int BACKGROUND_TYPE_COLOR = 1;

    /**
     * 背景是图片
     */
    private static final int BACKGROUND_TYPE_BITMAP = 0;

    /**
     * 背景是Drawable
     */
    private static final int BACKGROUND_TYPE_DRAWABLE = 2;

    /**
     * 没有可用背景，使用默认颜色绘制
     */
    private static final int BACKGROUND_TYPE_NONE = 3;

    /**
     * 回调监听模式：回调角度，只要摇杆被摇动就不断回调
     */
    public static final int CALL_BACK_MODE_MOVE = 0;

    /**
     * 回调监听模式：状态更改回调。只在摇杆各个状态改变时才回调
     */
    public static final int CALL_BACK_MODE_STATE_CHANGE = 1;

    /**
     * 4个方向
     */
    public static final int DIRECTION_4_ROTATE_45 = 1;

    /**
     * 8个方向
     */
    public static final int DIRECTION_8 = 2;

    /**
     * 向左
     */
    public static final int DIRECTION_LEFT = 0;

    /**
     * 向右
     */
    public static final int DIRECTION_RIGHT = 1;

    /**
     * 向上
     */
    public static final int DIRECTION_UP = 2;

    /**
     * 向下
     */
    public static final int DIRECTION_DOWN = 3;

    /**
     * 向左上方
     */
    public static final int DIRECTION_UP_LEFT = 4;

    /**
     * 向右上方
     */
    public static final int DIRECTION_UP_RIGHT = 5;

    /**
     * 向左下方
     */
    public static final int DIRECTION_DOWN_LEFT = 6;

    /**
     * 向右下
     */
    public static final int DIRECTION_DOWN_RIGHT = 7;

    /**
     * Direction set on press and release, before any sector has been chosen; it is never passed to
     * onShakeDirection.
     */
    public static final int DIRECTION_CENTER = 8;

    /**
     * Each of the three calls hands the event and pointer id unchanged to
     * doSurfaceViewTouchFromOutside; with no OnVirtualKeyListener set, the event is dropped.
     */
    OnMultiEventListener outsideTouchListener = new OnMultiEventListener()
    {
        /**
         * 按下事件转发给外部
         * @param event 触发的事件
         * @param pointerId 操控设备pointerId
         * @param view 实体view
         */
        @Override
        public void doDownEvent(MotionEvent event, int pointerId, @Nullable View view)
        {
            if (virtualKeyListener != null)
            {
                virtualKeyListener.doSurfaceViewTouchFromOutside(event, pointerId);
            }
        }

        /**
         * 点击移动触发
         * @param event 触发的事件
         * @param pointerId 操控设备pointerId
         * @param view 实体view
         */
        @Override
        public void doMoveEvent(MotionEvent event, int pointerId, @Nullable View view)
        {
           if (virtualKeyListener != null)
           {
               virtualKeyListener.doSurfaceViewTouchFromOutside(event, pointerId);
           }
        }

        /**
         * 点击结束触发事件
         * @param event 触发的事件
         * @param pointerId 操控设备pointerId
         * @param view 实体view
         */
        @Override
        public void doUpCancelEvent(MotionEvent event, int pointerId, @Nullable View view)
        {
            if (virtualKeyListener != null)
            {
                virtualKeyListener.doSurfaceViewTouchFromOutside(event, pointerId);
            }
        }
    };

    /**
     * Drives the knob for the pointer the dispatcher gives it: down marks it pressed, move places
     * the knob, and up or cancel sends it back to the center.
     */
    OnMultiEventListener touchListener = new OnMultiEventListener()
    {
        @Override
        public void doDownEvent(MotionEvent event, int pointerId, @Nullable View view)
        {
            // Listeners hear the press before pressed is set; nothing is invalidated here, so the
            // highlight appears with the redraw from the next moveRocker.
            onRockerPressed(RockerView.this);
            pressed = true;
        }

        @Override
        public void doMoveEvent(MotionEvent event, int aKeyTouchPointId, @Nullable View clickView)
        {
            // Moves are ignored until a down has set pressed, and whenever the pointer id is -1.
            if (pressed && aKeyTouchPointId != -1)
            {
                // 用的 Action 事件点行编号构造事件对象
                final int index2 = event.findPointerIndex(aKeyTouchPointId);
                // Coordinates are relative to this view, the same space as centerPoint, and are
                // read at the tracked pointer's index because a multi-touch event holds several
                // pointers.
                final float x = event.getX(index2);
                final float y = event.getY(index2);

                // 限制摇杆的位置
                // 通过一定算法设置摇杆的移动位置
                rockerPoint = computeRockerPosition(RockerView.this, centerPoint,
                        new Point((int) x, (int) y), outerRadius, rockerRadius);

                // 绘制摇杆在新位置
                moveRocker(RockerView.this, rockerPoint.x, rockerPoint.y);
            }
        }

        @Override
        public void doUpCancelEvent(MotionEvent event, int pointerId, @Nullable View view)
        {
            // Listeners hear the release and the direction is reset before the knob is redrawn at
            // the center.
            onRockerReleased(RockerView.this);
            // These come from the first pointer and are only logged.
            final float x = event.getX();
            final float y = event.getY();
            // 移动位置
            moveRocker(RockerView.this, centerPoint.x, centerPoint.y);
            pressed = false;
            LogUtil.i(TAG, "onTouchEvent: 抬起位置 : x = " + x + " y = " + y);
        }
    };

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 获取xml资源文件
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RockerView);

        // 获取并设置摇杆显示的文本
        rockerText = typedArray.getString(R.styleable.RockerView_rockerText);
        // Text size and knob radius default to 50 px when the attribute is missing.
        rockerTextSize = typedArray.getDimensionPixelOffset(R.styleable.RockerView_rockerTextSize, 50);

        // 扇区背景
        // 1. 获取Drawable数据
        Drawable areaBackground = typedArray.getDrawable(R.styleable.RockerView_areaBackground);
        // 2. Background优化设计为：如果输入的背景类型不被解释出来，就解析为默认的背景
        if (null != areaBackground) {
            // Bitmap and gradient drawables end up as a bitmap and a color drawable as a plain
            // color; any other drawable type, like a missing one, falls back to the default fill
            // in onDraw.
            if (areaBackground instanceof BitmapDrawable) {
                areaBitmap = ((BitmapDrawable) areaBackground).getBitmap();
                areaBackgroundType = BACKGROUND_TYPE_BITMAP;
            } else if (areaBackground instanceof GradientDrawable) {
                // A gradient has no bitmap of its own, so it is rendered once here at its
                // intrinsic size or 400 px.
                areaBitmap = drawableToBitmap(areaBackground);
                areaBackgroundType = BACKGROUND_TYPE_DRAWABLE;
            } else if (areaBackground instanceof ColorDrawable) {
                areaColor = ((ColorDrawable) areaBackground).getColor();
                areaBackgroundType = BACKGROUND_TYPE_COLOR;
            } else {
                areaBackgroundType = BACKGROUND_TYPE_NONE;
            }
        } else {
            areaBackgroundType = BACKGROUND_TYPE_NONE;
        }

        // 摇杆高亮背景
        Drawable areaHighlightDrawable = typedArray.getDrawable(R.styleable.RockerView_areaHighlightBackground);
        // Same parsing for the area image shown while pressed.
        if (null != areaHighlightDrawable) {
            if (areaHighlightDrawable instanceof BitmapDrawable) {
                areaHighlightBitmap = ((BitmapDrawable) areaHighlightDrawable).getBitmap();
                areaHighlightType = BACKGROUND_TYPE_BITMAP;
            } else if (areaHighlightDrawable instanceof GradientDrawable) {
                areaHighlightBitmap = drawableToBitmap(areaHighlightDrawable);
                areaHighlightType = BACKGROUND_TYPE_DRAWABLE;
            } else if (areaHighlightDrawable instanceof ColorDrawable) {
                areaHighlightColor = ((ColorDrawable) areaHighlightDrawable).getColor();
                areaHighlightType = BACKGROUND_TYPE_COLOR;
            } else {
                areaHighlightType = BACKGROUND_TYPE_NONE;
            }
        } else {
            areaHighlightType = BACKGROUND_TYPE_NONE;
        }

        // 摇杆背景
        Drawable rockerBackground = typedArray.getDrawable(R.styleable.RockerView_rockerBackground);
        // Same parsing for the knob.
        if (null != rockerBackground) {
            if (rockerBackground instanceof BitmapDrawable) {
                rockerBitmap = ((BitmapDrawable) rockerBackground).getBitmap();
                rockerBackgroundType = BACKGROUND_TYPE_BITMAP;
            } else if (rockerBackground instanceof GradientDrawable) {
                rockerBitmap = drawableToBitmap(rockerBackground);
                rockerBackgroundType = BACKGROUND_TYPE_DRAWABLE;
            } else if (rockerBackground instanceof ColorDrawable) {
                rockerColor = ((ColorDrawable) rockerBackground).getColor();
                rockerBackgroundType = BACKGROUND_TYPE_COLOR;
            } else {
                rockerBackgroundType = BACKGROUND_TYPE_NONE;
            }
        } else {
            rockerBackgroundType = BACKGROUND_TYPE_NONE;
        }

        // 摇杆大小
        rockerRadius = typedArray.getDimensionPixelOffset(R.styleable.RockerView_rockerRadius, 50);

        // 结束xml配置文件获取
        typedArray.recycle();

        if (isInEditMode()) {
            LogUtil.i(TAG, "RockerView: isInEditMode");
        }

        // 初始化画笔
        areaPaint = new Paint();
        // areaPaint fills the area; textPaint fills the knob and also draws its text, so its color
        // is set again on each draw.
        areaPaint.setAntiAlias(true);
        areaPaint.setFilterBitmap(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setFilterBitmap(true);
        textPaint.setTextSize(rockerTextSize);

        // Both points start at (0, 0); onDraw sets the center and then moves the knob onto it.
        centerPoint = new Point();
        rockerPoint = new Point();
    }

    /**
     * 摇杆按下时复位方向并回调监听
     * @param rocker 摇杆view
     */
    static void onRockerPressed(RockerView rocker)
    {
        // Clearing the direction makes the first qualifying move after a press report a direction,
        // even in state-change mode.
        rocker.currentDirection = DIRECTION_CENTER;
        if (null != rocker.angleListener)
        {
            rocker.angleListener.onPressed();
        }
        if (null != rocker.shakeListener)
        {
            rocker.shakeListener.onShakePressed();
        }
    }

    /**
     * 计算摇杆位置并回调角度与方向
     * @param rocker  摇杆view
     * @param startPoint 中心位置
     * @param curPoint  移动位置
     * @param outRadius 大圆半径
     * @param rockerRadius 摇杆半径
     * @return 限制在大圆内的摇杆位置
     */
    static Point computeRockerPosition(RockerView rocker, Point startPoint, Point curPoint,
                                       // 限制的圆半径
                                       float outRadius, float rockerRadius)
    {
        // 移动位置与中心位置x y 坐标值差x y
        final float diffX = curPoint.x - startPoint.x;
        // Worked example: a move 30 px right of and 40 px above the center gives diffX 30, diffY
        // -40 and curRadius 50.
        final float diffY = curPoint.y - startPoint.y;

        // 移动半径
        final float curRadius = (float)Math.sqrt(diffX * diffX + diffY * diffY);

        // 计算移动位置与中心位置的角度差
        double rad = Math.acos(diffX / curRadius) * (curPoint.y < startPoint.y ? -1 : 1);
        // acos yields 0 to pi, and the sign flip for points above the center stretches rad to
        // -pi..pi; in the example acos(0.6) is about 0.927, negated to -0.927. Callbacks run only
        // once the finger is farther from the center than the knob radius, so small moves near the
        // center report nothing.
        if (rocker.rockerRadius < curRadius)
        {
            // For the example, -0.927 rad rounds to -53 degrees, and adding 360 gives 307.
            double angle = Math.round(rad / Math.PI * 180);
            if (angle < 0)
            {
                angle = angle + 360;
            }

            if (null != rocker.angleListener)
            {
                rocker.angleListener.onAngleChanged(angle);
            }
            if (null != rocker.shakeListener)
            {
                // 为true时每次移动都回调，否则只在方向改变时回调
                final boolean isCallbackOnChanged = rocker.directionMode == CALL_BACK_MODE_MOVE;

                // An unset or unknown shakeMode matches no case, so only the angle listener is
                // told.
                switch (rocker.shakeMode)
                {
                    // Four 90-degree sectors centered on the axes; the example's 307 falls in 225
                    // to 315 and reports DIRECTION_UP.
                    case DIRECTION_4_ROTATE_45:
                    {
                        // In state-change mode the current sector fails its own test and no other
                        // range matches its angle, so a repeated sector reports nothing.
                        if (((angle >= 0 && angle < 45) || (angle >= 315 && angle < 360)) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_RIGHT))
                        {
                            rocker.currentDirection = DIRECTION_RIGHT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_RIGHT);
                        }
                        else if ((angle >= 45) && (angle < 135) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_DOWN))
                        {
                            rocker.currentDirection = DIRECTION_DOWN;
                            rocker.shakeListener.onShakeDirection(DIRECTION_DOWN);
                        }
                        else if ((angle >= 135) && (angle < 225) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_LEFT))
                        {
                            rocker.currentDirection = DIRECTION_LEFT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_LEFT);
                        }
                        else if ((angle >= 225) && (angle < 315) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_UP))
                        {
                            rocker.currentDirection = DIRECTION_UP;
                            rocker.shakeListener.onShakeDirection(DIRECTION_UP);
                        }
                    }
                    break;

                    // Eight 45-degree sectors offset by 22.5; the example's 307 falls in 292.5 to
                    // 337.5 and reports DIRECTION_UP_RIGHT.
                    case DIRECTION_8:
                    {
                        if (((angle >= 0 && angle < 22.5) || (angle >= 337.5 && angle < 360)) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_RIGHT))
                        {
                            rocker.currentDirection = DIRECTION_RIGHT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_RIGHT);
                            break;
                        }

                        if ((angle >= 22.5) && (angle < 67.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_DOWN_RIGHT))
                        {
                            rocker.currentDirection = DIRECTION_DOWN_RIGHT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_DOWN_RIGHT);
                            break;
                        }

                        if ((angle >= 67.5) && (angle < 112.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_DOWN))
                        {
                            rocker.currentDirection = DIRECTION_DOWN;
                            rocker.shakeListener.onShakeDirection(DIRECTION_DOWN);
                            break;
                        }

                        if ((angle >= 112.5) && (angle < 157.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_DOWN_LEFT))
                        {
                            rocker.currentDirection = DIRECTION_DOWN_LEFT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_DOWN_LEFT);
                            break;
                        }

                        if ((angle >= 157.5) &&
                                (angle < 202.5)
                                && (isCallbackOnChanged || rocker.currentDirection != DIRECTION_LEFT))
                        {
                            rocker.currentDirection = DIRECTION_LEFT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_LEFT);
                            break;
                        }

                        if ((angle >= 202.5) && (angle < 247.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_UP_LEFT))
                        {
                            rocker.currentDirection = DIRECTION_UP_LEFT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_UP_LEFT);
                            break;
                        }

                        if ((angle >= 247.5) &&
                                (angle < 292.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_UP))
                        {
                            rocker.currentDirection = DIRECTION_UP;
                            rocker.shakeListener.onShakeDirection(DIRECTION_UP);
                            break;
                        }

                        if ((angle >= 292.5)
                                && (angle < 337.5) &&
                                (isCallbackOnChanged || rocker.currentDirection != DIRECTION_UP_RIGHT))
                        {
                            rocker.currentDirection = DIRECTION_UP_RIGHT;
                            rocker.shakeListener.onShakeDirection(DIRECTION_UP_RIGHT);
                            break;
                        }
                    }
                    break;
                }
            }
        }

        // Clamping uses the rockerRadius parameter: with outRadius 200 and rockerRadius 50, a move
        // up to 150 px from the center is kept as it is.
        if (curRadius + rockerRadius <= outRadius)
        {
            // Returns curPoint itself, which the caller stores as rockerPoint.
            return curPoint;
        }

        // 超出大圆时将摇杆限制在圆周上
        final int x = (int)(startPoint.x + (outRadius - rockerRadius) * Math.cos(rad));
        final int y = (int)(startPoint.y + (outRadius - rockerRadius) * Math.sin(rad));
        return new Point(x, y);
    }

    /**
     * 移动摇杆位置
     * @param rocker 摇杆view
     * @param x 移动位置x坐标
     * @param y 移动位置y坐标
     */
    static void moveRocker(RockerView rocker, float x, float y) {
        // Coordinates are truncated to whole pixels; invalidate schedules onDraw, which paints the
        // knob at the new point.
        rocker.rockerPoint.set((int)x, (int)y);
        rocker.invalidate();
    }

    /**
     * 摇杆抬起时复位方向并回调监听
     * @param rocker 摇杆view
     */
    static void onRockerReleased(RockerView rocker)
    {
        // A release always ends at DIRECTION_CENTER, so the next press starts without a current
        // direction.
        rocker.currentDirection = DIRECTION_CENTER;
        if (null != rocker.angleListener)
        {
            rocker.angleListener.onReleased();
        }
        if (null != rocker.shakeListener)
        {
            rocker.shakeListener.onShakeReleased();
        }
    }

    /**
     * 将 Drawable 装换为 bitmap
     * @param drawable  draw对象
     * @return bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        // A GradientDrawable with no set size reports -1; such a side falls back to the view's
        // default size of 400 used in onMeasure, because createBitmap rejects zero or negative
        // dimensions.
        final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 400;
        final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 400;
        // Non-opaque drawables get ARGB_8888 to keep alpha; opaque ones use RGB_565 at half the
        // memory.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 重置摇杆位置，下次绘制时回到中心点
     */
    public void resetRockerPosition() {
        // onDraw treats a zero x or y as unset, so this recenters the knob on the next draw; no
        // listener is told and no redraw is requested here.
        rockerPoint.set(0, 0);
    }

    /**
     * Recomputes centerPoint and outerRadius on every frame from the measured size, then paints
     * the area first and the knob over it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        // Halving by shift: a 400 by 300 view centers at (200, 150), and outerRadius becomes half
        // the smaller side, 150.
        final int centerX = w >> 1;
        final int centerY = h >> 1;

        // 圆中心坐标
        centerPoint.set(centerX, centerY);

        // 如果不一致, 取最小值为外轮廓大圆的半径
        outerRadius = w > h ? centerY : centerX;

        // 没有初始化过 移动到中心点
        // 如果没有设置摇杆的位置，就初始化在中心点
        if (rockerPoint.x == 0 || rockerPoint.y == 0)
        {
            rockerPoint.set(centerPoint.x, centerPoint.y);
        }

        // 画扇区
        final Bitmap areaBackground = pressed ? areaHighlightBitmap : areaBitmap;
        // While pressed, the highlight bitmap, color and type replace the normal ones together, so
        // a missing highlight draws the gray default even when a normal background exists.
        final int areaColor = pressed ? areaHighlightColor : this.areaColor;
        final int areaBackgroundType = pressed ? this.areaHighlightType  : this.areaBackgroundType;

        // Types 0 and 2 both hold a bitmap, so they share one branch.
        switch (areaBackgroundType) {
            case BACKGROUND_TYPE_BITMAP:
            case BACKGROUND_TYPE_DRAWABLE: {
                // 绘制bitmap背景
                final Rect outerRect = new Rect(0, 0, areaBackground.getWidth(), areaBackground.getHeight());
                // The whole bitmap is scaled into the square that bounds the outer circle.
                final Rect innerRect = new Rect(centerPoint.x - outerRadius, centerPoint.y - outerRadius,
                        centerPoint.x + outerRadius, centerPoint.y + outerRadius);
                canvas.drawBitmap(areaBackground, outerRect, innerRect, areaPaint);
                break;
            }
            case BACKGROUND_TYPE_COLOR: {
                // 绘制自定义色背景
                areaPaint.setColor(areaColor);
                // 绘制一个外圆圈
                canvas.drawCircle(centerPoint.x, centerPoint.y, outerRadius, areaPaint);
                break;
            }
            default: {
                // 扇区默认灰色背景
                areaPaint.setColor(Color.GRAY);
                canvas.drawCircle(centerPoint.x, centerPoint.y, outerRadius, areaPaint);
                break;
            }
        }

        // 绘制摇杆背景图片
        switch (rockerBackgroundType) {
            case BACKGROUND_TYPE_BITMAP:
            case BACKGROUND_TYPE_DRAWABLE: {
                // The knob bitmap is scaled into the square of side 2 * rockerRadius around
                // rockerPoint.
                final Rect outerRect = new Rect(0, 0, rockerBitmap.getWidth(), rockerBitmap.getHeight());
                final Rect innerRect = new Rect(
                        rockerPoint.x - rockerRadius, rockerPoint.y - rockerRadius,
                        rockerPoint.x + rockerRadius, rockerPoint.y + rockerRadius);

                canvas.drawBitmap(rockerBitmap, outerRect, innerRect, textPaint);
                // Text is drawn only over bitmap or drawable knobs.
                if (null != rockerText) {
                    textPaint.setColor(Color.WHITE);
                    Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
                    int fontHeight = fontMetrics.bottom - fontMetrics.top;
                    Rect bounds = new Rect();
                    textPaint.getTextBounds(rockerText, 0, rockerText.length(), bounds);
                    int fontWidth = bounds.right - bounds.left;
                    // fontMetrics.top is negative, so subtracting it puts the text's vertical
                    // middle on rockerPoint.y: for top -40 and bottom 10, fontHeight is 50 and the
                    // baseline lands at y + 15.
                    float baseLine = rockerPoint.y - (fontHeight >> 1) - fontMetrics.top;
                    // The text starts half its measured width to the left of the knob center.
                    canvas.drawText(rockerText, rockerPoint.x - (fontWidth >> 1), baseLine, textPaint);
                }
                break;
            }
            case BACKGROUND_TYPE_COLOR: {
                // The knob color is set before each circle because textPaint is shared with the
                // text.
                textPaint.setColor(rockerColor);
                canvas.drawCircle(rockerPoint.x, rockerPoint.y, rockerRadius, textPaint);
                break;
            }
            default: {
                textPaint.setColor(Color.RED);
                canvas.drawCircle(rockerPoint.x, rockerPoint.y, rockerRadius, textPaint);
                break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int DEFAULT_WIDTH_AND_HEIGHT = 400;

        //宽度模式
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        //高度模式
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //宽度大小
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        //高度大小
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //赋值给实际宽高
        final int measureWidth = (widthMode == MeasureSpec.EXACTLY) ? widthSize : DEFAULT_WIDTH_AND_HEIGHT;
        final int measureHeight = (heightMode == MeasureSpec.EXACTLY) ? heightSize : DEFAULT_WIDTH_AND_HEIGHT;

        LogUtil.i(TAG, "onMeasure: --------------------------------------");
        LogUtil.i(TAG, "onMeasure: widthMeasureSpec = " + widthMeasureSpec + " heightMeasureSpec = " + heightMeasureSpec);
        LogUtil.i(TAG, "onMeasure: widthMode = " + widthMode + "  measureWidth = " + widthSize);
        LogUtil.i(TAG, "onMeasure: heightMode = " + heightMode + "  measureHeight = " + heightSize);
        LogUtil.i(TAG, "onMeasure: measureWidth = " + measureWidth + " measureHeight = " + measureHeight);
        setMeasuredDimension(measureWidth, measureHeight);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled rocker still consumes every event, but neither listener runs.
        if (!isEnabled()) {
            return true;
        }
        // The dispatcher gets both listeners and picks which one to call for each event; its
        // result is returned as the consumed flag.
        return RockerViewTouchDispatcher.getInstance().dispatchTouchEvent(this, event, touchListener, outsideTouchListener);
    }

    /**
     * These annotations exist only in source and have no members, so they place no limit on any
     * value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DirectionMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface CallBackMode {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Direction {
    }

    /**
     * 设置方向回调模式
     *
     * @param directionMode 回调模式
     *                      <ul>
     *                      <li>{@link #CALL_BACK_MODE_MOVE} 摇杆移动过程中不断回调</li>
     *                      <li>其他值 摇杆移动方向改变时才回调</li>
     *                      </ul>
     */
    public void setDirectionMode(int directionMode)
    {
        // Read on each move in computeRockerPosition, so a change takes effect on the next move.
        this.directionMode = directionMode;
    }

    /**
     * @param shakeMode 方向模式
     *                          <ul>
     *                          <li>{@link #DIRECTION_4_ROTATE_45} 四方向</li>
     *                          <li>{@link #DIRECTION_8} 八方向</li>
     *                          </ul>
     * @param listener  摇杆移动监听
     */
    public void setShakeListener(int shakeMode, OnShakeListener listener)
    {
        // Mode and listener are set together; the mode matters only while a shake listener is set.
        this.shakeMode = shakeMode;
        this.shakeListener = listener;
    }

    /**
     * 设置摇杆的角度变化监听器.
     *
     * @param listener 回调接口 angle变化时回调
     * @see OnAngleChangeListener#onAngleChanged(double)
     * @see OnShakeListener#onShakePressed()
     * @see OnShakeListener#onShakeReleased()
     * @see OnAngleChangeListener#onAngleChanged(double)
     * @see OnAngleChangeListener#onPressed()
     * @see OnAngleChangeListener#onReleased()
     */
    public void setOnAngleChangeListener(OnAngleChangeListener listener)
    {
        // Independent of the shake listener; both can be set and both are called.
        this.angleListener = listener;
    }

    /**
     * 设置虚拟按键监听器接口
     * @param listener 摇杆外部触摸事件的转发目标
     */
    public void setOnVirtualKeyListener(OnVirtualKeyListener listener)
    {
        // Only outsideTouchListener uses this listener.
        this.virtualKeyListener = listener;
    }
}
