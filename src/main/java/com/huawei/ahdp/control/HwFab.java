/*
 * Draws a floating button made of two half-circles joined by a rectangle, which stretches
 * vertically to show a column of menu icons and shrinks back. onTouchEvent separates taps from
 * drags. A drag moves the view by translation, kept inside the parent, and on release it slides to
 * the left or right screen edge. A tap on the centre reports CODE_FLOATING_BTN_CLICK and may
 * toggle the menu, and a tap on an item row reports that row's index. SpreadAmi and FoldAmi change
 * the shared fields expandOffset, alphaScale, scale and currentTextSize each frame, and onDraw
 * reads them to paint the current shape.
 */
package com.huawei.ahdp.control;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.preference.PreferenceUtil;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.ModelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 两个半圆和一个矩形组成的悬浮球
 */
public class HwFab extends View {
    private static final String TAG = "HwFab";
    // 数据以及外观控制相关
    public static final int CODE_FLOATING_BTN_CLICK = 100;
    /**
     * One shake pass takes 150 ms; with 5 repeats in REVERSE mode the animation plays 6 passes,
     * about 900 ms in all.
     */
    public static final int SHAKE_ANIM_DURATION = 150;
    public static final int SHAKE_ANIM_TIMES = 5;
    public static final int SHAKE_ANIM_Y_DELTA = 20;
    @Keep
    public static final int TYPE_FLOATING_APP_LIST = 0;
    public static final int TYPE_FLOATING_MENU = 1;
    /**
     * Turns true only when SpreadAmi reaches interpolatedTime 1, and false only when FoldAmi does,
     * so it keeps its old value while an animation runs.
     */
    public boolean isExpanded = false;
    /**
     * Set true when a fold starts (HwFabAnimationListener) and false when it ends; a spread start
     * also sets it false.
     */
    public boolean isAnimating = false;
    private Context context;
    private int width;
    private int padding;
    private int itemSpacing;
    private int radius;
    /**
     * Height of the fully expanded shape, computed in updateLayoutSize.
     */
    private int totalHeight;
    /**
     * Half the length of the straight middle section: 0 when collapsed and (totalHeight - 2 *
     * radius) / 2 when fully expanded.
     */
    private int expandOffset = 0;
    HwFab.OnLayoutChangeListener layoutChangeListener;
    /**
     * Drawable resource IDs, one per menu row; getIcons and setIcons hand over this list object
     * itself, not a copy.
     */
    private List<Integer> icons = new ArrayList<>();
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;
    private int textColor;
    private String text;
    private float textSize;
    private int buttonDrawableId;
    private Paint innerPaint;
    private Paint outerPaint;
    private Paint bitmapPaint;
    private Matrix iconMatrix;
    private Matrix itemMatrix;
    private Paint textPaint;
    private Paint highlightPaint;
    /**
     * Scale factor for item icons: 0 when collapsed, 1 when expanded.
     */
    private float alphaScale = 0.0f;
    private Bitmap appsBitmap;
    private Bitmap goodBitmap;
    private Bitmap generalBitmap;
    private Bitmap poorBitmap;
    private int type = TYPE_FLOATING_MENU;
    /**
     * Size of the text actually drawn; it shrinks to 0 as the menu spreads and grows back to
     * textSize as it folds.
     */
    private float currentTextSize;

    // 拖动和吸附效果相关
    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private boolean isDragging;
    private int screenWidth;
    private int screenHeight;
    /**
     * A release at or right of this x snaps to the right edge; otherwise the view snaps to the
     * left.
     */
    private int screenCenterX;


    public HwFab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);
        // Notch data is read before updateScreenSize and the orientation check, because
        // getNotchOffset needs all three.
        isNotchScreen = ModelUtils.isNotchScreen(context);
        notchHeight = ModelUtils.getNotchHeight(context);
        Log.i(TAG, "isNotchScreen: " + isNotchScreen + ", notchHeight: " + notchHeight);
        SharedPreferences sp = PreferenceUtil.getSharedPreference(context, "WIActivityShared");
        boolean isTouchMode = sp.getBoolean(HDPSettings.Id.ID_TOUCHPAD_MODE.name(), false);
        this.context = context;
        int top_and_layer_color;
        setClickable(true);
        // The TypedArray is recycled at the end of the constructor, after every attribute has been
        // read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HwFab);
        // 样式相关
        buttonDrawableId = typedArray.getResourceId(R.styleable.HwFab_drawable_button, 0);
        int touchTrigger = typedArray.getResourceId(R.styleable.HwFab_drawable_touch, 0);
        text = typedArray.getString(R.styleable.HwFab_text_default);
        textColor = typedArray.getColor(R.styleable.HwFab_middle_textColor, defaultTextColor);
        // The pixel dimension is an int widened to float; it is the full size that the spread and
        // fold animations scale from.
        textSize = typedArray.getDimensionPixelOffset(R.styleable.HwFab_middle_textSize, defaultTextSize);
        currentTextSize = textSize;
        innerPaint = new Paint();
        innerPaint.setColor(ContextCompat.getColor(context, R.color.Color_inner_gray));
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setStrokeWidth(10);
        innerPaint.setAntiAlias(true);

        outerPaint = new Paint();
        outerPaint.setColor(ContextCompat.getColor(context, R.color.Color_external_gray));
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setStrokeWidth(10);
        outerPaint.setAntiAlias(true);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        iconMatrix = new Matrix();
        itemMatrix = new Matrix();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setColor(Color.WHITE);
        highlightPaint.setAlpha(155);
        highlightPaint.setStyle(Paint.Style.FILL);
        appsBitmap = BitmapFactory.decodeResource(this.context.getResources(), buttonDrawableId);

        // 拖动和吸附效果相关
        animationEndListener = new HwFabAnimationListener(this);
        // Screen size is needed before the first onLayout, which pins the view to the right edge.
        updateScreenSize();
        isSnapped = false;
        // An orientation that is neither landscape nor portrait leaves isLandscape at its default
        // false.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        }
        top_and_layer_color = R.drawable.network_good;
        goodBitmap = BitmapFactory.decodeResource(this.context.getResources(), top_and_layer_color);
        generalBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.network_general);
        poorBitmap = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.network_poor);
        typedArray.recycle();
    }

    /**
     * Only landscape notch screens move the right-edge position left by notchHeight; for example
     * screenWidth 2340, view width 120 and notch 80 give x = 2140.
     */
    private int getNotchOffset() {
        if (!isLandscape) {
            return 0;
        }
        return isNotchScreen ? notchHeight : 0;
    }

    /**
     * Each icon adds 0.8 of the view width to the height; for example width 120 (radius 60,
     * padding 20) and 4 icons give totalHeight 384 + 120 = 504 and itemSpacing (504 - 40) / 4 =
     * 116. Before the first measure the width is 0.
     */
    private void updateLayoutSize() {
        totalHeight = (int) (getMeasuredWidth() * 0.8f * icons.size() + (radius * 2));
        // With no icons itemSpacing keeps its previous value, which avoids a division by zero.
        if (icons.size() == 0) {
            return;
        }
        itemSpacing = (totalHeight - padding * 2) / icons.size();
    }

    /**
     * 判断触摸点是否在中心区域
     *
     * @param x x坐标
     * @param y y坐标
     * @return 判断触摸点是否在中心区域
     */
    private boolean isTouchOnCenter(float x, float y) {
        // Accepts view-local points within 25 px of the collapsed circle; it always returns false
        // while expanded, so centre taps only count in the collapsed state.
        boolean onXCenter = x > getMeasuredWidth() / 2 - width / 2 - 25 && x < getMeasuredWidth() / 2 + width / 2 + 25;
        boolean onYCenter = y > getMeasuredHeight() / 2 - radius - 25 && y < getMeasuredHeight() / 2 + radius + 25;
        return onXCenter && onYCenter && !isExpanded;
    }

    /**
     * Clamps the move so the hit rect stays inside the parent's padded area; for example a bottom
     * at 990 in a 1000-high parent with dy 30 becomes dy 10. Unclamped moves under 5 px on both
     * axes are dropped.
     */
    private void keepInParent(int dx, int dy) {

        ViewGroup parent = (ViewGroup) getParent();
        int minX = parent.getPaddingLeft();
        int maxX = parent.getWidth() - parent.getPaddingRight();
        int minY = parent.getPaddingTop();
        int maxY = parent.getHeight() - parent.getPaddingBottom();

        Rect rect = new Rect();
        getHitRect(rect);
        boolean stop = false;
        if (rect.left + dx < minX) {
            dx = minX - rect.left;
            stop = true;
        }
        if (rect.right + dx > maxX) {
            dx = maxX - rect.right;
            stop = true;
        }
        if (rect.top + dy < minY) {
            dy = minY - rect.top;
            stop = true;
        }
        if (rect.bottom + dy > maxY) {
            dy = maxY - rect.bottom;
            stop = true;
        }
        if (Math.abs(dx) < 5 && Math.abs(dy) < 5 && !stop) {
            return;
        }
        setTranslationX(getTranslationX() + dx);
        setTranslationY(getTranslationY() + dy);
    }

    /**
     * 改变指定位置的item的图标
     *
     * @param num     索引
     * @param drawble 图标的resource号
     */
    public void setMenuPic(int num, int drawble) {
        // A bad index or a list that rejects set is caught and only logged.
        try {
            icons.set(num, drawble);
            postInvalidate();

        } catch (Exception e) {
            Log.e(TAG, "changeMenuPic icon error");
        }
    }

    public List<Integer> getIcons() {
        return icons;
    }

    /**
     * Returns a bitmap drawn through a uniform scale matrix, or null for a null input.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 画悬浮球
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @RequiresApi
    @Override
    protected void onDraw(Canvas canvas) {
        // A menu-type button with no icons draws nothing.
        if (icons.size() == 0 && type != TYPE_FLOATING_APP_LIST) {
            return;
        }
        // The origin moves to the view centre, so the shapes below are symmetric around (0, 0).
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // The top arc is centred expandOffset above the origin and the bottom arc the same
        // distance below it, and the rectangle fills the gap; at expandOffset 0 the two halves
        // form one circle.
        RectF topRectf = new RectF(-radius, -radius - expandOffset, radius, radius - expandOffset);
        RectF botRectf = new RectF(-radius, -radius + expandOffset, radius, radius + expandOffset);
        canvas.drawArc(topRectf, 180, 180, true, outerPaint);
        canvas.drawArc(botRectf, 0, 180, true, outerPaint);
        canvas.drawRect(-width / 2, -expandOffset, width / 2, expandOffset, outerPaint);

        // draw small circle at center token
        if (type == TYPE_FLOATING_MENU) {
            // The inner circle's radius shrinks linearly from width / 3 to 0 as expandOffset
            // reaches its maximum; for example width 120 with expandOffset 96 of a 192 maximum
            // gives 40 * 0.5 = 20.
            double r1 = getMeasuredWidth() / 3;
            float r =
                    (float) ((1 - expandOffset * 1.0 / ((totalHeight - radius * 2) / 2)) * r1);
            canvas.drawCircle(0, 0, r, innerPaint);
        } else if (type == TYPE_FLOATING_APP_LIST) {
            if (appsBitmap != null) {
                appsBitmap.recycle();
            }
            // 替换为应用列表图标
            appsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.float_sbc_apps);
        } else {
            Log.i(TAG, "type is null");
        }

        float textW = 0;
        textPaint.setTextSize(currentTextSize);
        if (text != null) {
            textW = textPaint.measureText(text);
        }
        Bitmap wifiBitmap;
        // Levels up to 100 pick goodBitmap, 101 to 250 generalBitmap, and anything higher
        // poorBitmap; for example 180 gives generalBitmap.
        if (signalLevel <= 100) {
            wifiBitmap = goodBitmap;
        } else if (signalLevel <= 250) {
            wifiBitmap = generalBitmap;
        } else {
            wifiBitmap = poorBitmap;
        }
        if (wifiBitmap != null) {
            iconMatrix.reset();
            // The bitmap is centred on the origin before it is scaled, so it shrinks toward the
            // centre as scale goes from 1 to 0.
            iconMatrix.postTranslate(-wifiBitmap.getWidth() / 2, -wifiBitmap.getHeight() / 2);
            iconMatrix.postScale(scale, scale);
            canvas.drawBitmap(wifiBitmap, iconMatrix, null);
        }
        //textview居中显示
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Moves the baseline so the text's box is vertically centred on y = 0; for example top -56
        // and bottom 15 give 71 / 2 - 15 = 20.
        int baseline = ((fontMetricsInt.bottom - fontMetricsInt.top) / 2) - fontMetricsInt.bottom;
        float x = -(textW / 2);
        // text居中显示
        if (text != null) {
            canvas.drawText(text, x, baseline, textPaint);
        }
        for (int i = 0; i < icons.size(); i++) {
            // 选中项绘制高亮效果
            if (selectedIndex == i) {
                // The highlight is drawn in top-left coordinates and scaled by the expansion ratio
                // (0 to 1); with ratio 1, padding 20 and spacing 116, row 0's line lies at y =
                // 136, from width / 4 + 5 to 3 * width / 4 - 5.
                canvas.save();
                canvas.translate(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2);
                float ratio = expandOffset / ((totalHeight - (radius * 2)) / 2.0f);
                float hightY = (padding + (i + 1) * itemSpacing) * ratio;
                float[] highLine =
                        {(width / 4 + 5) * ratio, hightY, (width / 2 + width / 4 - 5) * ratio, hightY};
                canvas.drawLines(highLine, highlightPaint);
                canvas.restore();
            }

            // Reveals icons one by one as the shape grows: with spacing 116, icon 2 stays hidden
            // until expandOffset reaches 58.
            if (expandOffset + itemSpacing / 2 < itemSpacing * i / 2) {
                continue;
            }
            // 绘制菜单项图标
            Bitmap iconBitmap =
                    BitmapFactory.decodeResource(context.getResources(), icons.get(i));
            Bitmap scaleBitmap = scaleBitmap(iconBitmap, 1);
            itemMatrix.reset();
            // Places the icon's left edge at -width / 4 and its top at padding plus a quarter
            // spacing plus i spacings below the view top. Scaling about the centre by alphaScale
            // then pulls every icon into the middle while collapsed.
            itemMatrix.postTranslate(-width / 4, -getMeasuredHeight() / 2 + padding);
            itemMatrix.postTranslate(0, itemSpacing / 4 + i * itemSpacing);
            itemMatrix.postScale(alphaScale, alphaScale);
            if (scaleBitmap != null) {
                canvas.drawBitmap(scaleBitmap, itemMatrix, bitmapPaint);
            }
            // onTouchEvent only dispatches item taps once this counter is non-zero.
            drawnIcons++;
            if (scaleBitmap != null) {
                // Each frame decodes a fresh bitmap per icon, so the scaled copy is recycled right
                // after drawing.
                scaleBitmap.recycle();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layouts before the view has a size are skipped.
        if (getWidth() == 0 && getHeight() == 0) {
            return;
        }
        // Until the first drag sets isSnapped, every layout pins the view to the right edge (less
        // the notch offset), centred vertically.
        if (!isSnapped) {
            setX(screenWidth - getWidth() - getNotchOffset());
            setY((screenHeight - getHeight()) / 2);
        }
    }

    @Keep
    public void onLayoutChange() {
        // Screen size and orientation are refreshed first, because the target x depends on both
        // and on the notch offset.
        updateScreenSize();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isLandscape = false;
        }
        // xBy covers the remaining distance from the current x to the right edge; the move is
        // animated over 500 ms.
        animate().setInterpolator(new DecelerateInterpolator()).setDuration(500)
                .xBy(screenWidth - getWidth() - getX() - getNotchOffset())
                .y((screenHeight / 2) - (getMeasuredHeight() / 2)).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // All geometry comes from the measured width: radius is half of it and padding is a sixth
        // of it.
        radius = getMeasuredWidth() / 2;
        width = getMeasuredWidth();
        padding = radius / 3;
        updateLayoutSize();
    }

    // ===== 用户交互（点击、拖动等） =====

    /**
     * 触摸事件监听
     *
     * @param event 触摸事件
     * @return 是否消费该事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;
        // Raw screen coordinates are used for drag deltas because the view moves under the finger;
        // view-local getX/getY are used for hit tests.
        int eventX = (int) event.getRawX();
        int eventY = (int) event.getRawY();
        // 低8位为事件动作，高8位为多指触屏的手指索引
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                // Stops the parent from intercepting the gesture, so a drag is not taken over by a
                // scrolling ancestor.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = eventX;
                downX = eventX;
                lastY = eventY;
                downY = eventY;
                // While collapsed, a press outside the centre returns false so the gesture passes
                // through; while expanded, any press starts it.
                if (isTouchOnCenter(event.getX(), event.getY())) {
                    isTouchStarted = true;
                } else if (!isExpanded) {
                    isTouchStarted = false;
                    return false;
                } else {
                    isTouchStarted = true;
                }
                break;
            // 触摸点移动
            case MotionEvent.ACTION_MOVE:
                // Moves and releases of a gesture that was not started are not handled.
                if (!isTouchStarted) {
                    return false;
                }
                isDragging = true;
                int dx = eventX - lastX;
                int dy = eventY - lastY;
                // The view follows the finger by the delta since the last event, clamped to the
                // parent.
                keepInParent(dx, dy);
                lastX = eventX;
                lastY = eventY;
                break;
            case MotionEvent.ACTION_UP:
                if (!isTouchStarted) {
                    return false;
                }
                dx = eventX - downX;
                dy = eventY - downY;
                // A total travel under 5 px counts as a tap even after moves; for example dx 3 and
                // dy 4 give 5, which still counts as a drag.
                int distance = (int) (Math.sqrt(dx * dx + dy * dy));
                if (distance < 5) {
                    isDragging = false;
                }
                if (isDragging) {
                    // Marks the view as placed by the user, so onLayout no longer re-pins it to
                    // the right edge.
                    isSnapped = true;
                    setPressed(false);
                    // The right edge is reached with a relative animation that allows for the
                    // notch; the left edge is x = 0.
                    if (eventX >= screenCenterX) {
                        animate().setInterpolator(new DecelerateInterpolator()).setDuration(500)
                                .xBy(screenWidth - getWidth() - getX() - getNotchOffset())
                                .start();
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "x", getX(), 0);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(500);
                        animator.start();
                    }
                } else {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // 根据悬浮球的状态执行操作
                    if (isTouchOnCenter(x, y)) {
                        eventConsumed = true;
                        if (menuListener != null) {
                            menuListener.onItemClick(CODE_FLOATING_BTN_CLICK);
                        }
                        if (autoFold) {
                            toggleMenu();
                        }
                    } else {
                        // Item taps need the menu expanded, x within the view width plus 20 px on
                        // each side, and y inside the view; row i covers padding + spacing * i to
                        // padding + spacing * (i + 1), so with padding 20 and spacing 116, y 200
                        // selects row 1.
                        boolean isTouchOnItems =
                                x > getMeasuredWidth() / 2 - width / 2 - 20 && x < getMeasuredWidth() / 2 + width / 2 + 20;
                        boolean isTouchOnGlobal = y > 0 && y < getMeasuredHeight();
                        if (isTouchOnItems && isTouchOnGlobal && isExpanded) {
                            eventConsumed = true;
                            if (drawnIcons != 0) {
                                for (int i = 0; i < icons.size(); i++) {
                                    if (y >= padding + itemSpacing * i
                                            && y <= padding + itemSpacing * (i + 1)) {
                                        if (menuListener != null) {
                                            menuListener.onItemClick(i);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Called after every tap, whatever it hit, but not after a drag.
                    if (layoutChangeListener != null) {
                        layoutChangeListener.onTouchRelease();
                    }
                }
                break;
            default:
                break;
        }
        // Consumed taps and drags return true; anything else goes to View's default handling.
        if (eventConsumed || isDragging) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        Log.i(TAG, "isNotchScreen: " + isNotchScreen + ", notchHeight: " + notchHeight);
    }

    public void updateScreenSize() {
        screenWidth = DisplayUtil.getScreenRealWidth(getContext());
        // Used by onTouchEvent to choose the snap side.
        screenCenterX = screenWidth / 2;
        screenHeight = DisplayUtil.getScreenRealHeight(getContext());
        int navigationBarHeight = DisplayUtil.getNavigationBarHeight(getContext());
    }

    public void setSignalLevel(int signalLevel) {
        // Negative levels are ignored; postInvalidate lets the level be set from any thread.
        if (signalLevel < 0) {
            return;
        }
        this.signalLevel = signalLevel;
        postInvalidate();
    }

    @Keep
    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setOnLayoutChangeListener(HwFab.OnLayoutChangeListener onLayoutChangeListener) {
        layoutChangeListener = onLayoutChangeListener;
    }

    @Keep
    public void setType(int type) {
        // Choosing the app-list type turns autoFold off, and nothing shown turns it back on.
        this.type = type;
        if (type == TYPE_FLOATING_APP_LIST) {
            autoFold = false;
        }
        postInvalidate();
    }

    @Keep
    public void shakeAnim() {
        // The height is captured before the animation, so onAnimationEnd can restore it after
        // onAnimationStart adds 50 dp.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        final int originalHeight = layoutParams.height;
        setLayoutParams(layoutParams);
        // Each pass starts 20 px below the view's place and overshoots back up to it.
        TranslateAnimation moveinAnim = new TranslateAnimation(0, 0, SHAKE_ANIM_Y_DELTA, 0);
        moveinAnim.setInterpolator(new OvershootInterpolator());
        moveinAnim.setDuration(SHAKE_ANIM_DURATION);
        moveinAnim.setRepeatCount(SHAKE_ANIM_TIMES);
        moveinAnim.setRepeatMode(Animation.REVERSE);
        moveinAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layoutParams.height = (layoutParams.height + DisplayUtil.dip2px(context, 50));
                setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutParams.height = originalHeight;
                setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(moveinAnim);
    }

    /**
     * 变更悬浮球菜单项的图标
     *
     * @param icons 图标资源号列表
     */
    public void setIcons(List<Integer> icons) {
        // The caller's list is kept by reference, and the spacing is recomputed from its current
        // size.
        this.icons = icons;
        updateLayoutSize();
        postInvalidate();
    }

    /**
     * 变更高亮的菜单项
     */
    public void setSelectedIndex(int index) {
        // invalidate must be called on the UI thread, unlike the postInvalidate used by the other
        // setters.
        this.selectedIndex = index;
        invalidate();
    }

    /**
     * The branch follows isExpanded, which changes only when an animation finishes, so a call made
     * during a spread starts another spread.
     */
    public void toggleMenu() {
        if (isExpanded) {
            Animation fold = new FoldAmi();
            fold.setDuration(DURATION);
            fold.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(fold);
            fold.setAnimationListener(animationEndListener);
        } else {
            Animation spread = new SpreadAmi();
            spread.setDuration(DURATION);
            spread.setInterpolator(new AccelerateDecelerateInterpolator());
            startAnimation(spread);
            spread.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isAnimating = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (layoutChangeListener != null) {
                        layoutChangeListener.onSpreadEnd();
                    }
                    // After a spread, a zero move makes keepInParent pull the taller view back
                    // inside the parent if it crosses an edge.
                    keepInParent(0, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    public void closeMenu() {
        // Does nothing when the menu is already collapsed.
        if (!isExpanded) {
            return;
        }
        Animation fold = new FoldAmi();
        fold.setDuration(DURATION);
        fold.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(fold);
        fold.setAnimationListener(animationEndListener);
    }

    // ===== 动画控制增加属性 =====
    private static final int DURATION = 300;
    private boolean isLandscape;
    private boolean isNotchScreen = false;
    /**
     * Default value that the constructor replaces with ModelUtils.getNotchHeight.
     */
    private int notchHeight = 80;
    /**
     * When true, a centre tap also toggles the menu; setType turns it off for the app-list type.
     */
    private boolean autoFold = true;
    private Animation.AnimationListener animationEndListener;
    /**
     * Scale of the centre status bitmap: 1 when collapsed, 0 when expanded.
     */
    private float scale = 1.0f;
    private int signalLevel;
    private int drawnIcons;
    private boolean isSnapped = false;
    /**
     * Fallbacks for the text colour (opaque grey) and text size (60 px) when the styled attributes
     * are absent.
     */
    private int defaultTextColor = 0xFF888888;
    private int defaultTextSize = 60;
    private boolean isTouchStarted;
    private MenuListener menuListener;

    public interface OnLayoutChangeListener {
        void onSpreadEnd();

        void onFoldEnd();

        void onTouchRelease();
    }

    public interface MenuListener {
        /**
         * 菜单点击监听器。
         *
         * @param position 菜单索引，100 表示中间按钮
         */
        void onItemClick(int position);
    }

    /**
     * Each frame sets the layout height straight to totalHeight while the shape grows; for example
     * at interpolatedTime 0.5 with totalHeight 504 and radius 60, expandOffset is 96 and the text
     * is at half size.
     */
    private class SpreadAmi extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            scale = 1 - interpolatedTime;
            alphaScale = interpolatedTime;
            expandOffset = (int) (interpolatedTime * (totalHeight - (radius * 2)) / 2);
            currentTextSize = textSize * (1 - interpolatedTime);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = totalHeight;
            setLayoutParams(params);
            invalidate();
            if (interpolatedTime == 1) {
                isExpanded = true;
            }
        }
    }

    /**
     * 菜单“收起”动画。
     */
    private class FoldAmi extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            scale = interpolatedTime;
            alphaScale = 1 - interpolatedTime;
            expandOffset = (int) ((1 - interpolatedTime) * (totalHeight - (radius * 2)) / 2);
            currentTextSize = textSize * interpolatedTime;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = expandOffset * 2 + radius * 2;
            setLayoutParams(params);
            invalidate();
            if (interpolatedTime == 1) {
                isExpanded = false;
            }
        }
    }

    public enum FabBtnType {
        TOUCH_OR_MOUSE,
        KEYBOARD,
        HEI_SHEN_HUA_WU_KONG_KEYBOARD,
        MORE
    }
}
