/*
 * Hosts an editable on-screen game controller. In edit mode the user adds keys from side panels,
 * drags and resizes them, and saves the layout. The keys include mouse-labelled and scroll keys,
 * QWERTY keys, WASD or arrow rockers, combination pads, aim lines and a fire key. In use mode,
 * touches on those keys become key, scroll and surface-touch events for an OnVirtualKeyListener.
 * The VirtualKeyBoard model holds one VirtualKey per view, and each view carries its VirtualKey as
 * its tag, so drag, resize and remove handlers update both together. Layouts load from JSON
 * through loadKeyBoard and are rescaled when the saved screen size differs; held keys repeat
 * through a Handler created in onAttachedToWindow, so touch handling needs the view attached
 * first.
 */
package com.huawei.ahdp.virtualkeyboard.game;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.HwVirtualKeyBoardManager;
import com.huawei.ahdp.virtualkeyboard.OnVirtualKeyListener;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.game.keyview.AimLine;
import com.huawei.ahdp.virtualkeyboard.game.keyview.RockerView;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKey;
import com.huawei.ahdp.virtualkeyboard.game.model.VirtualKeyBoard;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.utils.JsonUtil;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardUtils;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;
import com.huawei.ahdp.virtualkeyboard.view.CombinationKeyView;
import com.huawei.ahdp.virtualkeyboard.view.KeyboardDialog;
import com.huawei.ahdp.virtualkeyboard.view.SaveDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The constructor registers this class as the click listener of every panel and toolbar button, so
 * all of those clicks arrive at onClick.
 */
public class CustomKeyBoard extends FrameLayout implements View.OnClickListener {
    /**
     * USE_MODE and USE_FINAL_MODE behave the same in setKeyboardMode; dragging and the clicks that
     * open key editors act only in EDIT_MODE.
     */
    public static final int USE_MODE = 1;

    public static final int USE_FINAL_MODE = 2;

    public static final int EDIT_MODE = 3;

    /**
     * Screens whose width-to-height ratio is below this get a QWERTY panel only
     * FOLDING_SCREEN_KEYBOARD_RATE of the screen height tall; see showPanel.
     */
    public static final float FOLDING_SCREEN_ASPECT_RATIOS = 1.7F;

    public static final float FOLDING_SCREEN_KEYBOARD_RATE = 0.7F;

    static final String TAG = CustomKeyBoard.class.getSimpleName();

    /**
     * Message code for the key repeat loop; arg1 carries the key value to send again.
     */
    private static final int CALLBACK_LONG_PRESSED = 1;

    /**
     * Fraction of the scale range added per size step in getKeyPixelSize, so size 10 adds about
     * the whole range.
     */
    private static final float RATE = 0.1f;

    static {
        ViewConfiguration.getLongPressTimeout();
    }

    private final Context context;

    /**
     * Size used to place and clamp keys. The constructor ends by taking the manager's root view
     * size, and layout changes overwrite it with the view's own bounds.
     */
    int screenWidth;

    int screenHeight;

    /**
     * Base pixel sizes and scale range are read from dimens. Whenever loadKeyBoard loads a layout
     * made for another screen size, they are replaced with the saved values rescaled to the
     * current width.
     */
    private int normalKeySize;

    private int rockerKeySize;

    private int lineKeySize;

    private int scaleRange;

    /**
     * Key background alpha on a 0-255 scale, taken from a stored percentage; the default 15 gives
     * 15 * 255 / 100 = 38 with integer division.
     */
    private int keyAlpha;

    /**
     * Set while the board has a vertical (-96) or horizontal (-95) aim line, so addKey drops a
     * second one of that direction; removeKey clears them again.
     */
    private boolean hasVerticalLine;

    private boolean hasHorizontalLine;

    /**
     * Starts in EDIT_MODE; the drag helper intercepts touches to move keys only in this mode, and
     * key clicks open editors only in it.
     */
    int mode = EDIT_MODE;

    /**
     * Key that still needs a key-up when a combination pad is let go; 0 means none.
     */
    int pendingComboKey = 0;

    /**
     * Keys held by a rocker or combination pad in slots 0 and 1; 0 marks an empty slot, and
     * releaseAllKeys sends key-up for each non-zero slot.
     */
    private int primaryPressedKey = 0;

    private int secondaryPressedKey = 0;

    /**
     * Receives all key, scroll and surface-touch events; it is null until setVirtualKeyListener
     * and again after detaching, and each send in this class checks for null.
     */
    OnVirtualKeyListener keyListener;

    private CustomDragViewHelper dragLayout;

    /**
     * Model of the keys on screen, created lazily by addKey or replaced by loadKeyBoard; its key
     * list must stay in step with the views in dragLayout.
     */
    private VirtualKeyBoard keyBoard;

    /**
     * Aim line whose edit controls were last shown; isAimLineActive checks that it is set and that
     * its controls are visible.
     */
    View aimLine;

    /**
     * Panel currently or last shown by showPanel; it is hidden before another opens, and the
     * QWERTY panel stays open while keys are added from it.
     */
    private View activePanel;

    /**
     * Key edit panel, inflated from editStub on first use and kept afterwards.
     */
    private View editPanel;

    /**
     * QWERTY panel, built on first request in showPanel and reused afterwards.
     */
    View keyboardView;

    private View mouseLayout;

    private View rockerLayout;

    private View otherLayout;

    private View titleView;

    private View editLayout;

    private View titleEditView;
    private ViewStub editStub;
    /**
     * Label views by key value; a later view with the same value replaces the earlier entry. The
     * map is passed to KeyViewTouchEventFilter.filterPointer on each touch of a text key.
     */
    Map<Integer, TextView> keyViews = new HashMap<>();
    /**
     * Runs the key repeat loop; created in onAttachedToWindow, so pressKey and the touch handlers
     * need the view attached.
     */
    Handler handler;

    /**
     * Saved keyboard record whose data is the layout JSON; layout changes reload from it, and the
     * title exit button remembers its name.
     */
    GameKeyboard gameKeyboard;

    private View guideView;

    private ImageView guideImage;

    private TypedArray guideImages;

    private TextView guideNextButton;

    /**
     * Index of the next guide image to show, so the image on screen is guideIndex - 1.
     */
    private int guideIndex;

    /**
     * Listen the layout change message
     */
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Drags the title bar. Event coordinates are relative to the view itself, so after each move
     * the finger sits at the same spot inside it again. That keeps lastX and lastY, taken at
     * ACTION_DOWN, valid as the anchor. Returning true keeps the whole gesture in this listener.
     */
    private View.OnTouchListener titleTouchListener = new View.OnTouchListener() {
        float lastX = 0;

        float lastY = 0;

        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = (int) (event.getX() - lastX);
                    int deltaY = (int) (event.getY() - lastY);
                    arg0.setX(arg0.getX() + deltaX);
                    arg0.setY(arg0.getY() + deltaY);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Inflates the layout, wires every panel button to onClick, and sets up drag, layout-change
     * and guide handling. Key sizes come from dimens, and the screen size finally comes from the
     * manager's root view.
     */
    public CustomKeyBoard(Context context) {
        super(context, null);
        this.context = context;
        normalKeySize = getDimenPixels(R.dimen.kb_normal_key_min_size);
        rockerKeySize = getDimenPixels(R.dimen.kb_rocker_key_min_size);
        lineKeySize = getDimenPixels(R.dimen.kb_line_key_min_size);
        scaleRange = getDimenPixels(R.dimen.kb_scale_range);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        keyAlpha = SharedPreferencesUtil.getIntValue(this.context, "key_alpha_value", 15) * 0xFF / 100;

        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.hw_custom_gamekeyboard, this);
        dragLayout = findViewById(R.id.hw_custom_game_keyboard);
        // Dragging is allowed only in EDIT_MODE. Starting a drag closes any open panel and
        // aim-line controls. The drop position is written to the view's margins and to its
        // VirtualKey.
        dragLayout.setInterceptCallback(new CustomDragViewHelper.InterceptCallback() {
            @Override
            public void onDragStart(View v) {
                hideActivePanel();
                clearAimLine(CustomKeyBoard.this);
            }

            @Override
            public boolean shouldIntercept() {
                return mode == EDIT_MODE;
            }

            @Override
            public void onDragEnd(View v) {
                saveKeyPosition(CustomKeyBoard.this, v);
            }
        });

        titleView = findViewById(R.id.hw_custom_game_keyboard_title);
        // The title bar background uses the same alpha as the keys.
        titleView.getBackground().setAlpha(keyAlpha);
        titleView.setOnTouchListener(titleTouchListener);
        editLayout = findViewById(R.id.hw_custom_game_keyboard_editlayout);
        mouseLayout = findViewById(R.id.hw_custom_game_keyboard_mouselayout);
        rockerLayout = findViewById(R.id.hw_custom_game_keyboard_rockerlayout);
        otherLayout = findViewById(R.id.hw_custom_game_keyboard_otherlayout);

        findViewById(R.id.hw_custom_game_keyboard_exit).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_mouse).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_keyboard).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_course).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_rocker).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_others).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_keyboard_save).setOnClickListener(this);
        findViewById(R.id.hw_virtual_title_switch).setOnClickListener(this);
        // The switch button is wired to onClick but starts hidden.
        findViewById(R.id.hw_virtual_title_switch).setVisibility(View.GONE);
        titleEditView = findViewById(R.id.hw_virtual_title_edit);
        titleEditView.setOnClickListener(this);
        findViewById(R.id.hw_virtual_title_exit).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_mouse_left).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_mouse_middle).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_mouse_right).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_scroller_up).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_scroller_down).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_rocker_drag_wasd).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_rocker_drag_arrow).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_combo_key_wasd).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_combo_key_arrow).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_vline).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_hline).setOnClickListener(this);
        findViewById(R.id.hw_custom_game_other_fire).setOnClickListener(this);
        editStub = findViewById(R.id.hw_virtual_edit_layout);
        if (mode == USE_MODE) {
            titleView.setVisibility(VISIBLE);
            editLayout.setVisibility(GONE);
        }
        // Rebuilds the keys when the right edge moves, taking the new bounds as the screen size.
        // Zero right edges are skipped, as are changes that only alter height. The rebuild parses
        // gameKeyboard's stored data, not the in-memory keyBoard, and does nothing before a
        // keyboard has been set.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right == 0 || oldRight == 0 || right == oldRight) {
                    return;
                }
                LogUtil.i(TAG, "Layout Change: right---" + right + "    oldRight---" + oldRight);
                screenWidth = right - left;
                screenHeight = bottom - top;
                if (gameKeyboard != null) {
                    loadKeyBoard(gameKeyboard.getData());
                }
            }
        };
        this.addOnLayoutChangeListener(layoutChangeListener);

        guideView = findViewById(R.id.hw_virtual_edit_gudie);
        guideImage = findViewById(R.id.hw_virtual_guide_iv);
        // A release on the right two-thirds of the guide image advances like the next button, and
        // one on the left third goes back one image. Example with four images while the last is
        // shown (guideIndex 4): going back subtracts 2, shows image 2, and resets the label to
        // next page because 2 equals 4 - 2. It then increments guideIndex to 3. Returning false
        // leaves the event to the image view's own handling.
        guideImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int width = v.getWidth();
                    int leftWidth = width / 3;
                    if (event.getX() > leftWidth) {
                        if (guideIndex < guideImages.length()) {
                            guideImage.setImageResource(guideImages.getResourceId(guideIndex++, 0));
                            if (guideIndex == guideImages.length()) {
                                guideNextButton.setText(R.string.game_kb_got_it);
                            }
                        } else {
                            guideIndex = 0;
                            guideNextButton.setText(R.string.game_kb_next_page);
                            guideView.setVisibility(View.GONE);
                        }
                    } else {
                        // Going back needs guideIndex above 1, meaning there is an image before
                        // the one on screen.
                        if (guideIndex > 1) {
                            guideImage.setImageResource(guideImages.getResourceId(guideIndex -= 2, 0));
                            if (guideIndex == guideImages.length() - 2) {
                                guideNextButton.setText(R.string.game_kb_next_page);
                            }
                            guideIndex++;
                        }
                    }
                }
                return false;
            }
        });
        guideNextButton = findViewById(R.id.hw_virtual_guide_next_btn);
        guideNextButton.setOnClickListener(this);
        guideImages = context.getResources().obtainTypedArray(R.array.hw_game_keyboard_guide_images);
        // These overwrite the display-metric sizes set earlier, so later placement uses the
        // manager's root view size.
        screenWidth = HwVirtualKeyBoardManager.getInstance().getRootViewWidth();
        screenHeight = HwVirtualKeyBoardManager.getInstance().getRootViewHeight();
    }

    /**
     * Writes a dropped view's current left and top into its layout margins, so the next layout
     * pass keeps it there, and into its VirtualKey. Views not directly inside dragLayout are
     * ignored.
     */
    static void saveKeyPosition(CustomKeyBoard board, View v) {
        if (v.getParent() == null || v.getParent() != board.dragLayout) {
            return;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.leftMargin = v.getLeft();
        params.topMargin = v.getTop();
        board.dragLayout.updateViewLayout(v, params);
        board.updateKeyPosition((VirtualKey) v.getTag(), v.getLeft(), v.getTop());
    }

    /**
     * Hides the active aim line's edit controls when they are shown.
     */
    static void clearAimLine(CustomKeyBoard board) {
        if (board.isAimLineActive()) {
            ((AimLine) board.aimLine).setEditVisible(false);
        }
    }

    /**
     * Adds a key named from a string resource; VirtualKey's two-argument constructor decides its
     * position and size.
     */
    private void addNamedKey(int resId, int value) {
        String name = context.getString(resId);
        addKey(new VirtualKey(name, value));
    }

    /**
     * Adds a key with an explicit position and size step; used for aim lines, which start at size
     * 10.
     */
    private void addLineKey(int resId, int value, int x, int y, int size) {
        String name = context.getString(resId);
        addKey(new VirtualKey(name, value, x, y, size));
    }

    /**
     * Adds a key to the model and the screen. The board holds at most 50 keys, after which a toast
     * is shown instead. A second vertical or horizontal aim line is dropped without a message. The
     * model is created on the first add with the current screen and size settings.
     */
    private void addKey(VirtualKey key) {
        if (keyBoard != null && keyBoard.getKeys().size() >= 50) {
            Toast.makeText(context, R.string.hw_keyboard_limit_key_num_tip, Toast.LENGTH_LONG).show();
            return;
        }
        // Only one vertical and one horizontal aim line are allowed
        if (key.getValue() == -96) {
            if (hasVerticalLine) {
                return;
            } else {
                hasVerticalLine = true;
            }
        }
        if (key.getValue() == -95) {
            if (hasHorizontalLine) {
                return;
            } else {
                hasHorizontalLine = true;
            }
        }
        if (keyBoard == null) {
            // The sizes stored here are saved with the layout and are what loadKeyBoard later
            // rescales from.
            keyBoard = new VirtualKeyBoard(screenWidth, screenHeight);
            keyBoard.setNormalKeySize(normalKeySize);
            keyBoard.setRockerKeySize(rockerKeySize);
            keyBoard.setLineKeySize(lineKeySize);
            keyBoard.setScaleRange(scaleRange);
        }
        keyBoard.getKeys().add(key);
        addKeyView(key);
    }

    /**
     * Places a key view in dragLayout at the key's x and y margins. Aim lines wrap their thin
     * side: the horizontal line (-95) gets the computed size as width and the vertical one (-96)
     * as height. Other keys are square.
     */
    private void addKeyView(VirtualKey key) {
        if (activePanel != keyboardView) {
            hideActivePanel();
        }
        int width = getKeyPixelSize(key);
        int height = width;
        if (key.getValue() == -95) {
            height = FrameLayout.LayoutParams.WRAP_CONTENT;
        } else if (key.getValue() == -96) {
            width = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = key.getX();
        params.topMargin = key.getY();
        View keyView = createKeyView(key);
        keyView.setTag(key);
        dragLayout.addView(keyView, params);
    }

    final void hideActivePanel() {
        if (activePanel != null) {
            activePanel.setVisibility(GONE);
        }
    }

    /**
     * Builds the view for a key by its value: -96 and -95 aim lines, -93 and -92 rockers, -91 and
     * -90 combination pads, and a text key for anything else. In EDIT_MODE a click on an aim line
     * toggles its edit controls. A click on any other key opens the edit panel unless it is
     * already open.
     */
    private View createKeyView(final VirtualKey key) {
        View subView = null;
        switch (key.getValue()) {
            case -96:
            case -95:
                subView = createLineView(key);
                break;
            case -93:
            case -92:
                subView = createRockerView(key);
                break;
            case -91:
            case -90:
                subView = createCombinationView(key);
                break;
            default:
                subView = createMouseView(key);
                break;
        }
        subView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != EDIT_MODE) {
                    return;
                }
                VirtualKey vk = (VirtualKey) v.getTag();
                if (vk.getValue() == -96
                        || vk.getValue() == -95) {
                    toggleKeyAim(CustomKeyBoard.this, v);
                } else {
                    if (isEditPanelVisible()) {
                        return;
                    }
                    showEditPanel(CustomKeyBoard.this, v);
                }
            }
        });
        return subView;
    }

    /**
     * Text key whose label comes from a string resource for the mouse, scroll and fire values, and
     * from the key name otherwise.
     */
    private View createMouseView(final VirtualKey key) {
        String txt = key.getName();
        int value = key.getValue();
        if (value == -101) {
            txt = context.getString(R.string.hw_keylabel_leftkey);
        } else if (value == -100) {
            txt = context.getString(R.string.hw_keylabel_rightkey);
        } else if (value == -99) {
            txt = context.getString(R.string.hw_keylabel_middlekey);
        } else if (value == -98) {
            txt = context.getString(R.string.hw_keylabel_scroll_up_show);
        } else if (value == -97) {
            txt = context.getString(R.string.hw_keylabel_scroll_down_show);
        } else if (value == -94) {
            txt = context.getString(R.string.hw_keylabel_keyboard_fire);
        }
        TextView subView = createNormalKey(key, txt);
        // Scroll keys send one scroll on release and no key events.
        if (value == -98 || value == -97) {
            subView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            v.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setPressed(false);
                            dispatchMouseScroll(CustomKeyBoard.this, value);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        } else {
            // Other keys read their VirtualKey on each touch, so a mode changed in the edit panel
            // takes effect at once: mode 1 holds while touched, and any other mode toggles on each
            // release.
            subView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    VirtualKey vk = (VirtualKey) v.getTag();
                    int value = vk.getValue();
                    if (vk.getMode() == 1) {
                        handleNormalTouch(CustomKeyBoard.this, v, value, event);
                    } else {
                        handleToggleTouch(CustomKeyBoard.this, v, vk, value, event);
                    }
                    // When the filter returns an index other than -1, the same event is also
                    // passed to the surface with that index.
                    int index = KeyViewTouchEventFilter.getInstance().filterPointer(keyViews, event);
                    if (keyListener != null && index != -1) {
                        keyListener.doSurfaceViewTouchFromOutside(event, index);
                    }
                    return true;
                }
            });
        }
        return subView;
    }

    /**
     * Rocker view for WASD (-93) or arrow (-92) keys. The key codes come from an integer array
     * resource, and handleDirection turns direction changes into held keys. Release lets go of
     * every held key.
     */
    private View createRockerView(final VirtualKey key) {
        RockerView rockerView = null;
        int strId = key.getValue() == -93 ? R.array.adws_key_values : R.array.arrow_key_values;
        final int[] ints = getResources().getIntArray(strId);
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rockerView = (RockerView) layoutInflater.inflate(R.layout.hw_roker_key, null);
        if (rockerView != null) {
            rockerView.setOnVirtualKeyListener(keyListener);
            rockerView.setDirectionMode(1);
            rockerView.setShakeListener(2, new RockerView.OnShakeListener() {
                @Override
                public void onShakeDirection(int direction) {
                    LogUtil.i(TAG, "direction--" + direction);
                    handleDirection(CustomKeyBoard.this, ints, direction);
                }

                @Override
                public void onShakePressed() {
                }

                @Override
                public void onShakeReleased() {
                    LogUtil.i(TAG, "direction--onFinish");
                    releaseAllKeys();
                }
            });
        }
        return rockerView;
    }

    /**
     * Combination pad for WASD (-91, type 1) or arrow keys (-90, type 2); its touch zones map to
     * one or two held keys from the array.
     */
    private View createCombinationView(final VirtualKey key) {
        CombinationKeyView layout =
                (CombinationKeyView) LayoutInflater.from(context).inflate(R.layout.hw_combination_key, null);
        int strId = key.getValue() == -91 ? R.array.adws_key_values : R.array.arrow_key_values;
        final int[] ints = getResources().getIntArray(strId);
        if (key.getValue() == -91) {
            layout.setKeyType(1);
        } else if (key.getValue() == -90) {
            layout.setKeyType(2);
        }
        layout.setOnCombinationKeyTouchListener(new CombinationKeyView.OnCombinationKeyTouchListener() {
            @Override
            public void onRelease() {
                // Release stops all repeats, sends key-up for pendingComboKey when one is set, and
                // empties both held slots.
                handler.removeMessages(CALLBACK_LONG_PRESSED);
                if (pendingComboKey != 0) {
                    dispatchKeyUp(CustomKeyBoard.this, pendingComboKey);
                    pendingComboKey = 0;
                }
                releaseAllKeys();
            }

            @Override
            public void onCombinationChanged(int keyNum, int slotNum) {
                // keyNum 0-3 presses one key of the set. 4-7 press the pairs (0,2), (0,3), (1,2)
                // and (1,3). The keys held for the previous zone are released first, as for a
                // rocker.
                releaseAllKeys();
                switch (keyNum) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        pressKey(ints[keyNum], 0);
                        break;
                    case 4:
                        pressKey(ints[0], 0);
                        pressKey(ints[2], 1);
                        break;
                    case 5:
                        pressKey(ints[0], 0);
                        pressKey(ints[3], 1);
                        break;
                    case 6:
                        pressKey(ints[1], 0);
                        pressKey(ints[2], 1);
                        break;
                    case 7:
                        pressKey(ints[1], 0);
                        pressKey(ints[3], 1);
                        break;
                    default:
                        break;
                }
            }
        });
        return layout;
    }

    /**
     * Aim line view: the horizontal value -95 passes 0 to AimLine and the vertical one passes 1.
     * Its edit controls remove it, clearing aimLine if it was the active one, or step its size
     * within 1 to 10.
     */
    private View createLineView(final VirtualKey key) {
        View subView = null;
        if (key.getValue() == -95) {
            subView = new AimLine(context, 0);
        } else {
            subView = new AimLine(context, 1);
        }
        final AimLine line = (AimLine) subView;
        ((AimLine) subView).setEditCallback(new AimLine.AimLineEditCallback() {
            @Override
            public void onRemove() {
                removeKey(CustomKeyBoard.this, line);
                if (aimLine == line) {
                    aimLine = null;
                }
            }

            @Override
            public void onReduce() {
                if (key.getSize() == 1) {
                    return;
                }
                resizeKey(CustomKeyBoard.this, line, false);
            }

            @Override
            public void onAdd() {
                if (key.getSize() == 10) {
                    return;
                }
                resizeKey(CustomKeyBoard.this, line, true);
            }
        });
        return subView;
    }

    /**
     * Pixel size for a key is the base size plus RATE times the range per size step. Example: base
     * 100, range 200 and size 3 give 100 + (int)(200 * 0.1 * 3) = 160. Aim lines use the rest of
     * the screen as range, so at size 10 a vertical line is about as tall as the screen and a
     * horizontal one about as wide.
     */
    private int getKeyPixelSize(VirtualKey key) {
        int size = normalKeySize;
        int range = scaleRange;
        switch (key.getValue()) {
            case -93:
            case -92:
            case -91:
            case -90:
                size = rockerKeySize;
                break;
            case -96:
                size = lineKeySize;
                range = screenHeight - size;
                break;
            case -95:
                size = lineKeySize;
                range = screenWidth - size;
                break;
            default:
                break;
        }
        return size + (int) (range * RATE * key.getSize());
    }

    /**
     * Scales a length saved for keyBoard's max width to the current width; 800 saved at width 1920
     * becomes 1000 at width 2400. It needs a non-zero max width, which loadKeyBoard sets before
     * calling it.
     */
    private int scaleToScreen(int width) {
        return (int) (width * ((float) screenWidth / keyBoard.getMaxWidth()));
    }

    /**
     * Creates the white, centred label with the shared rounded background and registers it in
     * keyViews under its key value. The alpha is applied to the first layer of whichever state
     * drawable is current when the key is created.
     */
    private TextView createNormalKey(final VirtualKey key, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFFFFFFFF);

        StateListDrawable stateListDraw =
                (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.hw_key_round_bg);
        LayerDrawable layerDrawable = (LayerDrawable) stateListDraw.getCurrent();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.getDrawable(0);
        gradientDrawable.setAlpha(keyAlpha);
        view.setBackground(stateListDraw);
        keyViews.put(key.getValue(), view);
        return view;
    }

    private int getDimenPixels(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * True only while an aim line is set and its edit controls are showing; onClick and
     * showEditPanel close it or give way to it first.
     */
    private boolean isAimLineActive() {
        return aimLine != null && ((AimLine) aimLine).isEditVisible();
    }

    private boolean isEditPanelVisible() {
        return editPanel != null && editPanel.getVisibility() == View.VISIBLE;
    }

    private void sendKeyUp(int key) {
        if (keyListener != null) {
            keyListener.onKeyUp(key);
        }
    }

    /**
     * Sends a key-down, starts its repeat after 30 ms and records it in slot 0 or 1 for
     * releaseAllKeys. Pressing into a filled slot overwrites it without a key-up, so callers
     * release first.
     */
    private void pressKey(int key, int slot) {
        if (keyListener != null) {
            keyListener.onKeyDown(key);
        }
        Message msg = handler.obtainMessage(CALLBACK_LONG_PRESSED, key, 0);
        handler.sendMessageDelayed(msg, 30L);
        if (slot == 0) {
            primaryPressedKey = key;
        } else {
            secondaryPressedKey = key;
        }
    }

    /**
     * Stops every pending repeat before sending key-up, so no repeated key-down can follow the
     * release, and then empties both slots. removeMessages drops the repeat of every key, not only
     * of these two.
     */
    final void releaseAllKeys() {
        handler.removeMessages(CALLBACK_LONG_PRESSED);
        if (primaryPressedKey != 0) {
            sendKeyUp(primaryPressedKey);
            primaryPressedKey = 0;
        }
        if (secondaryPressedKey != 0) {
            sendKeyUp(secondaryPressedKey);
            secondaryPressedKey = 0;
        }
    }

    /**
     * Shows one side panel by number: 1 mouse, 2 QWERTY, 3 rockers, 4 others. Any other number
     * just hides the current panel.
     */
    private void showPanel(int id) {
        hideActivePanel();
        switch (id) {
            case 1:
                mouseLayout.setVisibility(VISIBLE);
                activePanel = mouseLayout;
                break;
            case 2:
                if (keyboardView == null) {
                    Context applicationContext = this.context;
                    WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getSize(point);
                    LogUtil.i(TAG, "Get screen size: Point(" + point.x + ", " + point.y + ")");
                    float aspectRatios = (float) point.x / point.y;
                    Keyboard keyboard;
                    // Example: a 2000 x 1600 window has ratio 1.25, below 1.7, so the keyboard
                    // gets 1120 pixels of height; a 2400 x 1080 window, ratio 2.22, gets the full
                    // height.
                    if (aspectRatios < FOLDING_SCREEN_ASPECT_RATIOS) {
                        keyboard = new Keyboard(context, R.xml.hw_keyboard, 0, point.x,
                                (int) (point.y * FOLDING_SCREEN_KEYBOARD_RATE));
                    } else {
                        keyboard = new Keyboard(context, R.xml.hw_keyboard, 0, point.x, point.y);
                    }
                    // Clearing sticky on each key stops any key from latching on and off between
                    // taps.
                    List<Keyboard.Key> keys = keyboard.getKeys();
                    Iterator<Keyboard.Key> iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().sticky = false;
                    }
                    QwertKeyboardView qwertKeyboardView =
                            (QwertKeyboardView) LayoutInflater.from(context).inflate(R.layout.hw_qwert_keyboard_layout,
                                    null);
                    qwertKeyboardView.setKeyboard(keyboard);
                    qwertKeyboardView.setOnQwertKeyboardActionListener(
                            new QwertKeyboardView.OnQwertKeyboardActionListener() {
                                @Override
                                public void onPress(int primaryCode, String name) {
                                    // Code -1000 closes the panel and -1001 is ignored; any other
                                    // key is added to the board with its code and name.
                                    if (primaryCode == -1000) {
                                        keyboardView.setVisibility(GONE);
                                    } else if (primaryCode != -1001) {
                                        addQwertKey(CustomKeyBoard.this, name, primaryCode);
                                    }
                                }

                                @Override
                                public void onRelease(int primaryCode, String name) {
                                    // Do nothing
                                }
                            });
                    keyboardView = qwertKeyboardView;
                    addView(qwertKeyboardView, KeyboardUtils.getLayoutByScreen(context, qwertKeyboardView));
                } else {
                    keyboardView.setVisibility(VISIBLE);
                }
                activePanel = keyboardView;
                break;
            case 3:
                rockerLayout.setVisibility(VISIBLE);
                activePanel = rockerLayout;
                break;
            case 4:
                otherLayout.setVisibility(VISIBLE);
                activePanel = otherLayout;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new position on the key; the set call writes the same object back at its own
     * index.
     */
    private void updateKeyPosition(VirtualKey key, int x, int y) {
        int index = keyBoard.getKeys().indexOf(key);
        key.setX(x);
        key.setY(y);
        keyBoard.getKeys().set(index, key);
    }

    static void dispatchKeyDown(CustomKeyBoard board, int key) {
        if (board.keyListener != null) {
            board.keyListener.onKeyDown(key);
        }
    }

    /**
     * Steps a key's size and lays it out again about its centre. Example: a 120 px key at left 900
     * that grows to 140 moves left by (140 - 120) / 2 = 10 to 890. On a 1000 px wide screen it is
     * then pulled back to 1000 - 140 = 860. Callers keep the size within 1 to 10.
     */
    static void resizeKey(final CustomKeyBoard board, View v, boolean increase) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        final VirtualKey vk = (VirtualKey) v.getTag();
        if (increase) {
            vk.increaseSize();
        } else {
            vk.decreaseSize();
        }
        int keySize = board.getKeyPixelSize(vk);
        switch (vk.getValue()) {
            // Aim lines change only their long side and keep their cross position, with no
            // clamping.
            case -96: {
                int offsetY = (keySize - params.height) / 2;
                params.topMargin = v.getTop() - offsetY;
                params.height = keySize;
            }
            break;
            case -95: {
                int offsetX = (keySize - params.width) / 2;
                params.leftMargin = v.getLeft() - offsetX;
                params.width = keySize;
            }
            break;
            default: {
                // Keep the key centered while clamping it inside the screen
                int offsetX = (keySize - params.width) / 2;
                int offsetY = (keySize - params.height) / 2;
                int leftMargin = v.getLeft() - offsetX;
                if (leftMargin + keySize > board.screenWidth) {
                    leftMargin = board.screenWidth - keySize;
                }
                if (leftMargin < 0) {
                    leftMargin = 0;
                }
                params.leftMargin = leftMargin;
                int topMargin = v.getTop() - offsetY;
                if (topMargin + keySize > board.screenHeight) {
                    topMargin = board.screenHeight - keySize;
                }
                if (topMargin < 0) {
                    topMargin = 0;
                }
                params.topMargin = topMargin;
                params.width = keySize;
                params.height = keySize;
            }
            break;
        }
        // A rocker's knob is re-centred for the new size.
        if (v instanceof RockerView) {
            ((RockerView) v).resetRockerPosition();
        }
        // The new margins go to both the model and the view, so a saved layout matches what is on
        // screen.
        board.updateKeyPosition(vk, params.leftMargin, params.topMargin);
        board.dragLayout.updateViewLayout(v, params);
    }

    /**
     * Removes a key from the model and from dragLayout and frees its aim-line slot, if it had one,
     * so another line of that direction can be added.
     */
    static void removeKey(CustomKeyBoard board, View v) {
        VirtualKey vk = (VirtualKey) v.getTag();
        board.keyBoard.getKeys().remove(vk);
        board.dragLayout.removeView(v);
        if (vk.getValue() == -96) {
            if (board.hasVerticalLine) {
                board.hasVerticalLine = false;
            }
        }
        if (vk.getValue() == -95) {
            if (board.hasHorizontalLine) {
                board.hasHorizontalLine = false;
            }
        }
    }

    /**
     * Sends the scroll key's own value (-98 or -97) to the listener, with 100 as the second
     * argument.
     */
    static void dispatchMouseScroll(CustomKeyBoard board, int value) {
        if (board.keyListener != null) {
            board.keyListener.onMouseScroll(value, 100);
        }
    }

    /**
     * Momentary key: key-down on touch, repeated every 30 ms once held for 400 ms, and key-up on
     * release or cancel.
     */
    static void handleNormalTouch(CustomKeyBoard board, View v, int value, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (board.keyListener != null) {
                    board.keyListener.onKeyDown(value);
                }
                Message msg = board.handler.obtainMessage(CALLBACK_LONG_PRESSED, value, 0);
                board.handler.sendMessageDelayed(msg, 400L);
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The repeat is cancelled before the key-up so no key-down arrives after it. A
                // cancelled touch releases the key too.
                board.handler.removeMessages(CALLBACK_LONG_PRESSED);
                if (board.keyListener != null) {
                    board.keyListener.onKeyUp(value);
                }
                v.setPressed(false);
                break;
            default:
                break;
        }
    }

    /**
     * Latching key: each release flips it. Turning it on sends key-down and starts the repeat
     * after 400 ms, and turning it off stops the repeat and sends key-up. A cancelled touch only
     * stops the repeat, so the key stays on without further repeats.
     */
    static void handleToggleTouch(CustomKeyBoard board, View v, VirtualKey vk, int value, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (vk.isOn()) {
                    board.handler.removeMessages(CALLBACK_LONG_PRESSED);
                    if (board.keyListener != null) {
                        board.keyListener.onKeyUp(value);
                    }
                    vk.setOn(false);
                    v.setPressed(false);
                } else {
                    if (board.keyListener != null) {
                        board.keyListener.onKeyDown(value);
                    }
                    Message msg = board.handler.obtainMessage(CALLBACK_LONG_PRESSED, value, 0);
                    board.handler.sendMessageDelayed(msg, 400L);
                    vk.setOn(true);
                    v.setPressed(true);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                board.handler.removeMessages(CALLBACK_LONG_PRESSED);
                break;
            default:
                break;
        }
    }

    /**
     * Directions 0-3 press a single key, 4-7 press a diagonal pair of keys.
     */
    static void handleDirection(CustomKeyBoard board, int[] directionValue, int direction) {
        // Only directions 0 to 7 release the previous keys; any other value changes nothing and
        // leaves held keys down. For pairs, slot 0 takes index 2 or 3 and slot 1 index 0 or 1, so
        // direction 5 holds directionValue[2] and directionValue[1].
        if (direction >= 0 && direction <= 7) {
            board.releaseAllKeys();
        }
        switch (direction) {
            case 4:
                board.pressKey(directionValue[2], 0);
                board.pressKey(directionValue[0], 1);
                break;
            case 5:
                board.pressKey(directionValue[2], 0);
                board.pressKey(directionValue[1], 1);
                break;
            case 6:
                board.pressKey(directionValue[3], 0);
                board.pressKey(directionValue[0], 1);
                break;
            case 7:
                board.pressKey(directionValue[3], 0);
                board.pressKey(directionValue[1], 1);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                board.pressKey(directionValue[direction], 0);
                break;
            default:
                break;
        }
    }

    /**
     * Aim-line click: the first open thing is closed instead, in the order edit panel, side panel,
     * then another line's controls. Only when none is open does this line become the active one
     * and show its controls. Clicking the already active line keeps its controls shown.
     */
    static void toggleKeyAim(CustomKeyBoard board, View v) {
        if (board.isEditPanelVisible()) {
            if (board.isEditPanelVisible()) {
                board.editPanel.setVisibility(View.GONE);
            }
        } else if (board.activePanel != null && board.activePanel.getVisibility() == View.VISIBLE) {
            board.hideActivePanel();
        } else {
            if (v != board.aimLine && board.isAimLineActive()) {
                if (board.isAimLineActive()) {
                    ((AimLine) board.aimLine).setEditVisible(false);
                }
            } else {
                board.aimLine = v;
                ((AimLine) v).setEditVisible(true);
            }
        }
    }

    /**
     * Non-line key click: this closes active aim-line controls first, or an open side panel, and
     * otherwise fills the edit panel for this key. The panel shows a disabled preview built from
     * the key's name and value, its size step, and buttons that act on the real view v. The
     * buttons are bound anew on each opening, so they refer to the key last clicked.
     */
    static void showEditPanel(CustomKeyBoard board, final View v) {
        if (board.isAimLineActive()) {
            ((AimLine) board.aimLine).setEditVisible(false);
        } else if (board.activePanel == null || board.activePanel.getVisibility() != View.VISIBLE) {
            if (board.editPanel == null) {
                board.editPanel = board.editStub.inflate();
            }

            final VirtualKey tag = (VirtualKey) v.getTag();
            // The preview uses a new VirtualKey, so the real key's model is not changed through
            // it.
            VirtualKey userKey = new VirtualKey(tag.getName(), tag.getValue());

            View vkv = board.createKeyView(userKey);
            vkv.setEnabled(false);
            vkv.setOnClickListener(null);
            vkv.setOnTouchListener(null);

            LinearLayout key_layout = board.findViewById(R.id.key_layout);
            int keySize = board.getKeyPixelSize(userKey);
            LinearLayout.LayoutParams keySp = new LinearLayout.LayoutParams(keySize, keySize, 17);
            key_layout.removeAllViews();
            key_layout.addView(vkv, keySp);

            board.editPanel.setVisibility(View.VISIBLE);

            final TextView keySizeText = board.findViewById(R.id.keySizeText);
            keySizeText.setText(String.valueOf(tag.getSize()));
            board.findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    removeKey(board, v);
                    hideEditPanel(board);
                }
            });
            board.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideEditPanel(board);
                }
            });
            board.findViewById(R.id.btnBig).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The size stays within steps 1 to 10, as for aim lines.
                    if (tag.getSize() == 10) {
                        return;
                    }
                    resizeKey(board, v, true);
                    keySizeText.setText(String.valueOf(tag.getSize()));
                }
            });
            board.findViewById(R.id.btnSmall).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (tag.getSize() == 1) {
                        return;
                    }
                    resizeKey(board, v, false);
                    keySizeText.setText(String.valueOf(tag.getSize()));
                }
            });
            board.findViewById(R.id.btnExit).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideEditPanel(board);
                }
            });
            final RadioButton rgImmediate = board.findViewById(R.id.btnImmediatelyMode);
            final RadioButton rgLock = board.findViewById(R.id.btnLockMode);
            rgImmediate.setEnabled(true);
            rgLock.setEnabled(true);
            // Rockers and combination pads have no hold or lock choice. Other keys switch between
            // mode 1 and mode 2, which their touch handler reads on every event.
            switch (tag.getValue()) {
                case -93:
                case -92:
                case -91:
                case -90:
                    rgImmediate.setEnabled(false);
                    rgLock.setEnabled(false);
                    break;
                default:
                    RadioGroup rg = board.findViewById(R.id.btnModeGroup);
                    rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup arg0, int id) {
                            if (arg0.getCheckedRadioButtonId() == R.id.btnImmediatelyMode) {
                                setKeyMode(board, v, 1);
                            } else {
                                setKeyMode(board, v, 2);
                            }
                        }
                    });
                    // The listener is set before the check, so checking may call it and write back
                    // the mode the key already has.
                    if (tag.getMode() == 1) {
                        rg.check(R.id.btnImmediatelyMode);
                    } else {
                        rg.check(R.id.btnLockMode);
                    }
                    break;
            }
        } else {
            board.hideActivePanel();
        }
    }

    static void dispatchKeyUp(CustomKeyBoard board, int key) {
        if (board.keyListener != null) {
            board.keyListener.onKeyUp(key);
        }
    }

    static void addQwertKey(CustomKeyBoard board, String name, int primaryCode) {
        board.addKey(new VirtualKey(name, primaryCode));
    }

    static void hideEditPanel(CustomKeyBoard board) {
        if (board.isEditPanelVisible()) {
            board.editPanel.setVisibility(View.GONE);
        }
    }

    static void setKeyMode(CustomKeyBoard board, View v, int mode) {
        VirtualKey vk = (VirtualKey) v.getTag();
        vk.setMode(mode);
    }

    /**
     * Retrieves the keyboard data object in the current layout page
     */
    public GameKeyboard getGameKeyboard() {
        return this.gameKeyboard;
    }

    /**
     * Set keyboard object
     */
    public void setGameKeyboard(GameKeyboard gameKeyboard) {
        // Null is ignored; otherwise the record is kept and the board is rebuilt from its JSON
        // data.
        if (gameKeyboard == null) {
            return;
        }
        this.gameKeyboard = gameKeyboard;
        loadKeyBoard(gameKeyboard.getData());
    }

    public void setKeyboardMode(@CustomKeyboardMode int mode) {
        // Both use modes show the title bar, hide the editing toolbar and record the keyboard
        // through saveLruKeyboard; edit mode does the reverse. The mode field also gates dragging
        // and key clicks.
        this.mode = mode;
        if (mode == USE_FINAL_MODE) {
            titleView.setVisibility(VISIBLE);
            editLayout.setVisibility(GONE);
            SharedPreferencesUtil.saveLruKeyboard(context, 3, gameKeyboard);
        } else if (mode == USE_MODE) {
            titleView.setVisibility(VISIBLE);
            editLayout.setVisibility(GONE);
            SharedPreferencesUtil.saveLruKeyboard(context, 3, gameKeyboard);
        } else {
            titleView.setVisibility(GONE);
            editLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the model with one parsed from JSON and rebuilds every key view. When the saved
     * screen size differs, sizes and x positions scale by the width ratio and y positions by the
     * height ratio. The model is then marked with the current size, so loading it again does not
     * rescale twice. A zero saved size is taken as the current one, which makes that ratio 1.
     */
    public void loadKeyBoard(String data) {
        keyBoard = JsonUtil.json2VirtualKeyBoard(data);
        // Rescale the saved layout when it was made for another screen size
        if (keyBoard.getMaxWidth() != screenWidth || keyBoard.getMaxHeight() != screenHeight) {
            if (keyBoard.getMaxWidth() == 0) {
                keyBoard.setMaxWidth(screenWidth);
                LogUtil.e(TAG, "keyboard max width is null");
            }
            if (keyBoard.getMaxHeight() == 0) {
                keyBoard.setMaxHeight(screenHeight);
                LogUtil.e(TAG, "keyboard max height is null");
            }
            normalKeySize = scaleToScreen(keyBoard.getNormalKeySize());
            rockerKeySize = scaleToScreen(keyBoard.getRockerKeySize());
            lineKeySize = scaleToScreen(keyBoard.getLineKeySize());
            scaleRange = scaleToScreen(keyBoard.getScaleRange());
            List<VirtualKey> keyList = keyBoard.getKeys();
            for (VirtualKey rect : keyList) {
                rect.setX(scaleToScreen(rect.getX()));
                // Example: y 540 saved at height 1080 becomes 540 * 1200 / 1080 = 600 at height
                // 1200; integer division rounds down.
                rect.setY(rect.getY() * screenHeight / keyBoard.getMaxHeight());
            }
            keyBoard.setMaxWidth(screenWidth);
            keyBoard.setMaxHeight(screenHeight);
        }
        VirtualKeyBoard kb = keyBoard;
        // Existing views are removed before the keys are added again, so a reload does not
        // duplicate them on screen.
        dragLayout.removeAllViews();
        List<VirtualKey> keys = kb.getKeys();
        for (VirtualKey rect : keys) {
            addKeyView(rect);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Creates the repeat handler once, on the first attach. Each repeat message sends another
        // key-down for arg1 and posts the next one after 30 ms, so the loop runs until
        // removeMessages or detaching stops it.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Repeat the key press while the key is held
                    if (msg.what == CALLBACK_LONG_PRESSED) {
                        dispatchKeyDown(CustomKeyBoard.this, msg.arg1);
                        sendMessageDelayed(Message.obtain(this, CALLBACK_LONG_PRESSED, msg.arg1, msg.arg2),
                                30L);
                    }
                }
            };
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // While the edit panel or aim-line controls are open, every button is ignored.
        if (isEditPanelVisible() || isAimLineActive()) {
            return;
        } else if (id == R.id.hw_custom_game_keyboard_exit) {
            if (activePanel != null) {
                activePanel.setVisibility(View.GONE);
            }
            setKeyboardMode(USE_MODE);
        } else if (id == R.id.hw_custom_game_keyboard_mouse) {
            showPanel(1);
        } else if (id == R.id.hw_custom_game_keyboard_keyboard) {
            showPanel(2);
        } else if (id == R.id.hw_custom_game_keyboard_rocker) {
            showPanel(3);
        } else if (id == R.id.hw_custom_game_keyboard_others) {
            showPanel(4);
        } else if (id == R.id.hw_custom_game_keyboard_save) {
            // An empty board is not saved; a toast explains why.
            if (keyBoard == null || keyBoard.getKeys() == null || keyBoard.getKeys().isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.hw_save_no_keyboard_tip),
                        Toast.LENGTH_LONG).show();
                return;
            }
            String kbData = JsonUtil.virtualKeyBoard2Json(keyBoard);
            LogUtil.d(TAG, "kbData-->" + kbData);
            // On confirm, the board takes the keyboard record the dialog produced, switches to
            // USE_MODE and hides the QWERTY panel if it is shown.
            SaveDialog dialog = new SaveDialog(context, new KeyboardDialog.OnAlertDialogListener() {
                @Override
                public void onConfirm(KeyboardDialog dialog) {
                    if (dialog instanceof SaveDialog) {
                        SaveDialog d = (SaveDialog) dialog;
                        setGameKeyboard(d.getGameKeyboard());
                        setKeyboardMode(USE_MODE);
                        if (keyboardView != null && keyboardView.isShown()) {
                            keyboardView.setVisibility(GONE);
                        }
                    }
                }
            });
            dialog.setKeyboardData(kbData);
            if (gameKeyboard != null) {
                dialog.setKeyboardName(gameKeyboard.getDisplayName(context));
            }
            dialog.show();
        } else if (id == R.id.hw_custom_game_keyboard_course) {
            guideView.setVisibility(View.VISIBLE);
            // The guide starts at image 0 and leaves guideIndex at 1, the next image.
            guideIndex = 0;
            guideImage.setImageResource(guideImages.getResourceId(guideIndex++, 0));
            guideNextButton.setText(R.string.game_kb_next_page);
        } else if (id == R.id.hw_virtual_guide_next_btn) {
            // Next steps forward. At the last image the label becomes got-it, and one more press
            // resets the index and hides the guide.
            if (guideIndex < guideImages.length()) {
                guideImage.setImageResource(guideImages.getResourceId(guideIndex++, 0));
                if (guideIndex == guideImages.length()) {
                    guideNextButton.setText(R.string.game_kb_got_it);
                }
            } else {
                guideIndex = 0;
                guideNextButton.setText(R.string.game_kb_next_page);
                guideView.setVisibility(View.GONE);
            }
        } else if (id == R.id.hw_virtual_title_switch) {
            HwVirtualKeyBoardManager.getInstance().removeKeyBoard();
            HwVirtualKeyBoardManager.getInstance().showMainPage();
        } else if (id == R.id.hw_virtual_title_edit) {
            setKeyboardMode(EDIT_MODE);
        } else if (id == R.id.hw_virtual_title_exit) {
            // Leaving removes the board and remembers this keyboard's name and recent use.
            HwVirtualKeyBoardManager.getInstance().removeKeyBoard();
            // A board that was never saved has no keyboard to remember.
            if (gameKeyboard != null) {
                LogUtil.i(TAG, "Save last keyboard id= " + (int) gameKeyboard.getId() + "name= " + gameKeyboard.getName());
                SharedPreferencesUtil.putStringValue(context, "last_keyboard", gameKeyboard.getName());
                SharedPreferencesUtil.saveLruKeyboard(context, 3, gameKeyboard);
            }
        } else if (id == R.id.hw_custom_game_mouse_left) {
            addNamedKey(R.string.hw_keylabel_leftkey, -101);
        } else if (id == R.id.hw_custom_game_mouse_middle) {
            addNamedKey(R.string.hw_keylabel_middlekey, -99);
        } else if (id == R.id.hw_custom_game_mouse_right) {
            addNamedKey(R.string.hw_keylabel_rightkey, -100);
        } else if (id == R.id.hw_custom_game_scroller_up) {
            addNamedKey(R.string.hw_keylabel_scroll_up_show, -98);
        } else if (id == R.id.hw_custom_game_scroller_down) {
            addNamedKey(R.string.hw_keylabel_scroll_down_show, -97);
        } else if (id == R.id.hw_custom_game_rocker_drag_wasd) {
            addNamedKey(R.string.hw_keylabel_keyboard_wasd, -93);
        } else if (id == R.id.hw_custom_game_rocker_drag_arrow) {
            addNamedKey(R.string.hw_keylabel_keyboard_arrow, -92);
        } else if (id == R.id.hw_custom_game_combo_key_wasd) {
            addNamedKey(R.string.hw_keylabel_keyboard_wasd, -91);
        } else if (id == R.id.hw_custom_game_combo_key_arrow) {
            addNamedKey(R.string.hw_keylabel_keyboard_arrow, -90);
        } else if (id == R.id.hw_custom_game_other_vline) {
            // Aim lines start at size 10: the vertical one at the horizontal centre from the top,
            // and the horizontal one at the vertical centre from the left. Each spans about the
            // whole screen.
            addLineKey(R.string.hw_keylabel_keyboard_vline, -96, screenWidth / 2,
                    0, 10);
        } else if (id == R.id.hw_custom_game_other_hline) {
            addLineKey(R.string.hw_keylabel_keyboard_hline, -95, 0,
                    screenHeight / 2, 10);
        } else if (id == R.id.hw_custom_game_other_fire) {
            addNamedKey(R.string.hw_keylabel_keyboard_fire, -94);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops all repeats and drops the listener so no event reaches it after detaching, and
        // removes the layout listener.
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        keyListener = null;
        this.removeOnLayoutChangeListener(layoutChangeListener);
    }

    public void setVirtualKeyListener(OnVirtualKeyListener listener) {
        // Set this before rockers are created, since createRockerView hands the current listener
        // to each rocker when it is built.
        keyListener = listener;
    }

    /**
     * Source-retention marker on setKeyboardMode's argument, which takes USE_MODE, USE_FINAL_MODE
     * or EDIT_MODE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CustomKeyboardMode {
    }
}
