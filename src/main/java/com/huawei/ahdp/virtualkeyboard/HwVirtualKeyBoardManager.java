/*
 * Singleton that places one virtual keyboard at a time into a host root view, either a QWERT
 * keyboard inflated from XML or a game-pad board, and forwards key events to a single
 * OnVirtualKeyListener. init binds the context and root once and stores the user id. showKeyBoard
 * swaps the current board at child index 1, showMainPage stacks the main pager above it, and the
 * QWERT switch list floats over the keyboard and follows its drags. saveGamePadKeyBoard records
 * the last used game board in shared preferences, and showGamePadKeyBoard restores it. onDestroy
 * clears the context, root, views, user id and listener so that a later init rebinds.
 */
package com.huawei.ahdp.virtualkeyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.huawei.ahdp.control.DisplayUtil;
import com.huawei.ahdp.plugins.R;
import com.huawei.ahdp.virtualkeyboard.data.po.GameKeyboard;
import com.huawei.ahdp.virtualkeyboard.data.source.local.KeyboardsLocalDataSource;
import com.huawei.ahdp.virtualkeyboard.game.CustomKeyBoard;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyBoardMoveListener;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertKeyboardView;
import com.huawei.ahdp.virtualkeyboard.qwert.QwertSwitchItemView;
import com.huawei.ahdp.virtualkeyboard.utils.KeyboardUtils;
import com.huawei.ahdp.virtualkeyboard.utils.LogUtil;
import com.huawei.ahdp.virtualkeyboard.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class HwVirtualKeyBoardManager implements IHwVirtualKeyBoardManager {
    private static final String TAG = HwVirtualKeyBoardManager.class.getSimpleName();
    private static final int FIRST_CHILD_LEVEL = 1;
    private static final int SECOND_CHILD_LEVEL = 2;
    private static final int QWERT_KEYBOARD_LINES = 6;
    private static final int QWERT_KEYBOARD_OFFEN_IN_LINES = 2;
    private static final float WINDOW_ALPHA = 0.2F;
    private Context mContext;
    private ViewGroup mRootView;
    /**
     * The board added by showKeyBoard. It is detached only while the root is still its parent, and
     * both the QWERT and game-pad paths read it.
     */
    private View mCurrentKeyBoard;
    private OnVirtualKeyListener mOnVirtualKeyListener;
    private QwertSwitchItemView mQwertSwitchItemView;
    private String mUserId = null;
    private VirtualKeyBoardMainPager mMainPager;
    /**
     * Gates the game-keyboard list behind the QWERT switch key; setSupportQameKeyboard and
     * initLocalData force it false below API level 26, whatever the caller asks.
     */
    private boolean isSupportQameKeyboard = true;

    /**
     * Holder idiom: the instance is built when the holder class is first initialised, which the
     * JVM does once, on the first call here.
     */
    public static HwVirtualKeyBoardManager getInstance() {
        return HwVirtualKeyBoardManagerHolder.instance;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setVirtualKeyListener(OnVirtualKeyListener keyListener) {
        mOnVirtualKeyListener = keyListener;
    }

    public void setSupportQameKeyboard(boolean support) {
        if (Build.VERSION.SDK_INT < 26) {
            this.isSupportQameKeyboard = false;
        } else {
            this.isSupportQameKeyboard = support;
        }

    }

    public void removeVirtualKeyListener() {
        this.mOnVirtualKeyListener = null;
    }

    /**
     * Reports 0 before init or after onDestroy, when no root is bound.
     */
    public int getRootViewHeight() {
        return this.mRootView != null ? this.mRootView.getHeight() : 0;
    }

    public int getRootViewWidth() {
        return this.mRootView != null ? this.mRootView.getWidth() : 0;
    }

    public String getUserId() {
        return this.mUserId;
    }

    private HwVirtualKeyBoardManager() {
    }

    /**
     * Runs only with a non-empty user id: it prepares the local keyboard store and, below API 26,
     * turns game keyboards off. With no user id nothing is initialised.
     */
    private void initLocalData() {
        if (!TextUtils.isEmpty(this.mUserId)) {
            KeyboardsLocalDataSource kbsDataSource = new KeyboardsLocalDataSource(this.mContext);
            kbsDataSource.init();
            if (Build.VERSION.SDK_INT < 26) {
                this.isSupportQameKeyboard = false;
            }

        }
    }

    /**
     * The context is cast, so it must be an Activity; the board is hosted in its content view.
     */
    public void init(Context context) {
        Activity activity = (Activity)context;
        init(context, (ViewGroup)activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    public void init(Context context, ViewGroup parentView) {
        this.init(context, parentView, (String)null);
    }

    public void init(Context context, ViewGroup parentView, String userId) {
        // Context and root bind only while unbound, so repeated init calls keep the first window
        // and only change the user id.
        if (this.mContext == null) {
            this.mContext = context;
            this.mRootView = parentView;
        }

        this.mUserId = userId;
        this.initLocalData();
    }

    public void removeKeyBoard() {
        if (this.mRootView != null) {
            if (this.mCurrentKeyBoard != null && this.mCurrentKeyBoard.getParent() == this.mRootView) {
                this.mRootView.removeView(this.mCurrentKeyBoard);
                this.mCurrentKeyBoard = null;
            }

        }
    }

    /**
     * Adds the board at child index 1, so the root must already hold at least one child. A
     * previous board is detached first only if the root still parents it; the field is overwritten
     * either way.
     */
    public void showKeyBoard(View keyBoard) {
        LogUtil.i(TAG, "Begin show hey board.");
        if (this.mRootView != null) {
            if (this.mCurrentKeyBoard != null && this.mCurrentKeyBoard.getParent() == this.mRootView) {
                this.mRootView.removeView(this.mCurrentKeyBoard);
            }

            this.mCurrentKeyBoard = keyBoard;
            this.mRootView.addView(keyBoard, 1, KeyboardUtils.getLayoutByScreen(this.mContext, keyBoard));
            if (keyBoard instanceof QwertKeyboardView) {
                QwertKeyboardView keyboardView = (QwertKeyboardView)keyBoard;
                keyboardView.setPadOrPcMode(KeyboardUtils.isPadOrPcMode(this.mContext));
            }

        }
    }

    /**
     * Does nothing unless the current board is attached and is a CustomKeyBoard holding a
     * keyboard. The name is stored under "last_keyboard" for showGamePadKeyBoard to match, and the
     * keyboard joins the LRU list read there.
     */
    public void saveGamePadKeyBoard() {
        LogUtil.i(TAG, "save Game Pad KeyBoard");
        if (this.mCurrentKeyBoard != null && this.mCurrentKeyBoard.getParent() == this.mRootView) {
            LogUtil.i(TAG, "Save current keyboard id");
            GameKeyboard kb = this.mCurrentKeyBoard instanceof CustomKeyBoard
                    ? ((CustomKeyBoard)this.mCurrentKeyBoard).getGameKeyboard() : null;
            // A board that was never saved has no keyboard to remember.
            if (kb != null) {
                LogUtil.i(TAG, "Save mCurrentKeyBoard, id = " + kb.getId() + "name= " + kb.getName());
                SharedPreferencesUtil.putStringValue(this.mContext, "last_keyboard", kb.getName());
                SharedPreferencesUtil.saveLruKeyboard(this.mContext, 3, kb);
            }

        }
    }

    public void showGamePadKeyBoard() {
        CustomKeyBoard mGameBoard = new CustomKeyBoard(this.mContext);
        mGameBoard.setVirtualKeyListener(this.mOnVirtualKeyListener);
        boolean isFined = false;
        ArrayList<GameKeyboard> lastKbs = (ArrayList<GameKeyboard>) SharedPreferencesUtil.getLruKeyboards(this.mContext);
        String lastKeyboardName = SharedPreferencesUtil.getStringValue(this.mContext, "last_keyboard", "");
        LogUtil.i(TAG, "lastKbs size: " + lastKbs.size() + ", lastKeyboardName: " + lastKeyboardName);

        // The first LRU keyboard whose name equals the stored name wins; mode 2 is set for a
        // secondary-mode keyboard, otherwise 1.
        for (GameKeyboard kb : lastKbs) {
            LogUtil.i(TAG, "The lastest keyboard is: " + kb.getName() + " id: " + kb.getId());
            if (kb.getName().equals(lastKeyboardName)) {
                mGameBoard.setGameKeyboard(kb);
                mGameBoard.setKeyboardMode(kb.isSecondaryMode() ? 2 : 1);
                isFined = true;
                break;
            }
        }

        // Fallback is the first keyboard of category 1 from the local store; if that is empty too,
        // the board is shown with no keyboard set.
        if (!isFined) {
            KeyboardsLocalDataSource ds = new KeyboardsLocalDataSource(this.mContext);
            List<GameKeyboard> list = ds.getKeyboardsByCategory(1L, true);
            if (list != null && !list.isEmpty()) {
                GameKeyboard fistKb = list.get(0);
                LogUtil.i(TAG, "The category keyboard is: " + fistKb.getName());
                mGameBoard.setGameKeyboard(fistKb);
                mGameBoard.setKeyboardMode(!fistKb.isSecondaryMode() ? 1 : 2);
            }
        }

        // Clears any QWERT keyboard and its switch list before the game board takes the current
        // slot; when the current board is not QWERT this logs an error but still removes it.
        this.hideQwertKeyboardView();
        this.showKeyBoard(mGameBoard);
    }

    /**
     * Needs init and a non-empty user id, otherwise it only logs. The pager is created once and
     * reused. It is attached only when it has no parent, at index 2 above a current keyboard or
     * index 1 without one, filling the root centred, and its keyboards are refreshed on each
     * attach.
     */
    public void showMainPage() {
        if (this.mContext == null) {
            LogUtil.e(TAG, "KeyBoardManager need to init");
        } else if (TextUtils.isEmpty(this.mUserId)) {
            LogUtil.e(TAG, "user id must not be null");
        } else {
            if (this.mMainPager == null) {
                this.mMainPager = new VirtualKeyBoardMainPager(this.mContext);
                this.mMainPager.setVirtualKeyListener(this.mOnVirtualKeyListener);
            }

            if (this.mRootView != null && this.mMainPager.getParent() == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1, 17);
                int index = this.mCurrentKeyBoard == null ? 1 : 2;
                this.mRootView.addView(this.mMainPager, index, params);
                this.mMainPager.refreshMyKeyboards();
            }

        }
    }

    /**
     * Calls the pager's onDestroy before detaching it but keeps the instance, so the next
     * showMainPage re-adds the same object.
     */
    public void removeMainPage() {
        if (this.mRootView != null) {
            if (this.mMainPager != null && this.mMainPager.getParent() == this.mRootView) {
                this.mMainPager.onDestroy();
                this.mRootView.removeView(this.mMainPager);
            }

        }
    }

    /**
     * The views belong to the destroyed window, so they are dropped with it. The next init binds a
     * new context and root.
     */
    public void onDestroy() {
        this.mContext = null;
        this.mRootView = null;
        this.mUserId = null;
        this.mCurrentKeyBoard = null;
        this.mMainPager = null;
        this.mQwertSwitchItemView = null;
        this.removeVirtualKeyListener();
    }

    /**
     * The tip fills the screen over a dimmed window; its got button dismisses it, which restores
     * the window alpha.
     */
    public void showUseKeyboardTip() {
        View popWindow = LayoutInflater.from(this.mContext).inflate(R.layout.hw_use_keyboard_tip, null);
        PopupWindow popupWindow = this.showPopupWindow(popWindow, -1);
        popWindow.findViewById(R.id.got).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Casting a null context yields null without throwing, so with no bound context this returns
     * null before touching any window.
     */
    public PopupWindow showPopupWindow(View popWindow, int animation) {
        Context popContext = this.mContext;
        Activity activity = (Activity)popContext;
        if (popContext == null) {
            return null;
        } else {
            // Dims the whole activity window to alpha 0.2, the value of WINDOW_ALPHA, until the
            // popup's dismiss listener resets it to 1.0.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 0.2F;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            activity.getWindow().setAttributes(lp);
            PopupWindow popupWindow = new PopupWindow(popWindow);
            popupWindow.setAnimationStyle(animation);
            // Full width and height (-1 is MATCH_PARENT), shown centred over the root (gravity 17
            // is Gravity.CENTER).
            popupWindow.setWidth(-1);
            popupWindow.setHeight(-1);
            popupWindow.showAtLocation(this.mRootView, 17, 0, 0);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.alpha = 1.0F;
                    activity.getWindow().setAttributes(lp);
                }
            });
            return popupWindow;
        }
    }

    /**
     * True whenever any board is current, game-pad included; the view type is not checked.
     */
    public boolean isShowQwertKeyboard() {
        if (this.mCurrentKeyBoard == null) {
            LogUtil.w(TAG, "mCurrentKeyBoard is null");
            return false;
        } else {
            return true;
        }
    }

    public void showQwertKeyboardView() {
        if (this.mContext != null) {
            WindowManager windowManager = (WindowManager)this.mContext.getSystemService("window");
            Point displaySize = new Point();
            windowManager.getDefaultDisplay().getSize(displaySize);
            LogUtil.i(TAG, "Get screen size: Point(" + displaySize.x + ", " + displaySize.y + ")");
            Keyboard keyboard;
            // When width divided by height is under 1.7 the keys get 70% of the display height:
            // 1080x1920 gives a ratio of 0.56 and a height of 1344. A 2560x1440 display (ratio
            // 1.78) gets the full 1440.
            if ((float)displaySize.x / (float)displaySize.y < 1.7) {
                keyboard = new Keyboard(this.mContext, R.xml.hw_keyboard, 0, displaySize.x, (int)(displaySize.y * 0.7));
            } else {
                keyboard = new Keyboard(this.mContext, R.xml.hw_keyboard, 0, displaySize.x, displaySize.y);
            }

            final QwertKeyboardView keyboardView = (QwertKeyboardView)LayoutInflater.from(this.mContext).inflate(R.layout.hw_qwert_keyboard_layout, (ViewGroup)null);
            keyboardView.setKeyboard(keyboard);
            keyboardView.setOnQwertKeyboardActionListener(new QwertKeyboardView.OnQwertKeyboardActionListener() {
                public void onPress(int primaryCode, String label) {
                    // Key -1000 only suppresses the preview on press; its release hides the whole
                    // QWERT keyboard.
                    if (primaryCode == -1000) {
                        keyboardView.setPreviewEnabled(false);
                    } else if (primaryCode == -1001) {
                        keyboardView.setPreviewEnabled(false);
                        if (!HwVirtualKeyBoardManager.this.isSupportQameKeyboard || TextUtils.isEmpty(HwVirtualKeyBoardManager.this.mUserId)) {
                            HwVirtualKeyBoardManager.this.mOnVirtualKeyListener.onKeyDown(primaryCode);
                            HwVirtualKeyBoardManager.this.mOnVirtualKeyListener.onKeyUp(primaryCode);
                            return;
                        }

                        ArrayList<GameKeyboard> customkbsListInPresenter;
                        int newLines;
                        int newHeight;
                        if (HwVirtualKeyBoardManager.this.mQwertSwitchItemView == null) {
                            customkbsListInPresenter = (ArrayList<GameKeyboard>) SharedPreferencesUtil.getLruKeyboards(HwVirtualKeyBoardManager.this.mContext);
                            HwVirtualKeyBoardManager.this.mQwertSwitchItemView = new QwertSwitchItemView(HwVirtualKeyBoardManager.this.mContext, customkbsListInPresenter);
                            HwVirtualKeyBoardManager.this.mQwertSwitchItemView.setVirtualKeyListener(HwVirtualKeyBoardManager.this.mOnVirtualKeyListener);
                            // The list is sized in keyboard rows of height/6, using the LRU count
                            // plus 2 rows. A 600 px keyboard with 3 saved keyboards gives 100 px
                            // rows, a 500 px list anchored at the bottom (gravity 80), lifted by
                            // one row. Integer division drops remainders, so a 605 px keyboard
                            // also gives 100 px rows.
                            newLines = customkbsListInPresenter.size() + 2;
                            newHeight = keyboardView.getHeight() / 6 * newLines;
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, newHeight, 80);
                            params.bottomMargin = keyboardView.getHeight() / 6;
                            // Centres the keyboard's width on the screen: a 1920 px screen and a
                            // 1200 px keyboard give a 360 px margin. The translation is then
                            // copied so the list starts where the keyboard has been dragged.
                            params.leftMargin = (DisplayUtil.getScreenWith(HwVirtualKeyBoardManager.this.mContext) - keyboardView.getWidth()) / 2;
                            HwVirtualKeyBoardManager.this.mRootView.addView(HwVirtualKeyBoardManager.this.mQwertSwitchItemView, params);
                            HwVirtualKeyBoardManager.this.mQwertSwitchItemView.setTranslationX(keyboardView.getTranslationX());
                            HwVirtualKeyBoardManager.this.mQwertSwitchItemView.setTranslationY(keyboardView.getTranslationY());
                            // Set only when the list is created; once the list is removed, the
                            // null check turns moves into no-ops.
                            keyboardView.setKeyBoardMoveListener(new QwertKeyBoardMoveListener() {
                                public void move(float translationX, float translationY) {
                                    if (HwVirtualKeyBoardManager.this.mQwertSwitchItemView != null) {
                                        HwVirtualKeyBoardManager.this.mQwertSwitchItemView.setTranslationX(translationX);
                                        HwVirtualKeyBoardManager.this.mQwertSwitchItemView.setTranslationY(translationY);
                                    }

                                }
                            });
                        } else {
                            HwVirtualKeyBoardManager.this.removeQwertSwitchItemView();
                        }
                    } else {
                        // Other keys re-enable the preview that the special keys turned off, and
                        // are sent down on press and up on release.
                        if (!keyboardView.isPreviewEnabled()) {
                            keyboardView.setPreviewEnabled(true);
                        }

                        HwVirtualKeyBoardManager.this.mOnVirtualKeyListener.onKeyDown(primaryCode);
                    }

                }

                public void onRelease(int primaryCode, String label) {
                    if (primaryCode == -1000) {
                        HwVirtualKeyBoardManager.this.hideQwertKeyboardView();
                    } else {
                        if (primaryCode != -1001) {
                            HwVirtualKeyBoardManager.this.mOnVirtualKeyListener.onKeyUp(primaryCode);
                        }

                    }
                }
            });
            this.showKeyBoard(keyboardView);
        }
    }

    /**
     * Clears the field only when the root still parents the list; otherwise the reference is kept.
     */
    private void removeQwertSwitchItemView() {
        if (this.mRootView != null) {
            if (this.mQwertSwitchItemView != null && this.mQwertSwitchItemView.getParent() == this.mRootView) {
                this.mRootView.removeView(this.mQwertSwitchItemView);
                this.mQwertSwitchItemView = null;
            }

        }
    }

    /**
     * Lets a QWERT board hide itself first, then in either case detaches whatever board is current
     * and the switch list.
     */
    public void hideQwertKeyboardView() {
        if (this.mCurrentKeyBoard != null && this.mCurrentKeyBoard instanceof QwertKeyboardView) {
            QwertKeyboardView keyboardView = (QwertKeyboardView)this.mCurrentKeyBoard;
            keyboardView.hideKeyboard();
        } else {
            LogUtil.e(TAG, "hideQwertKeyboardView: current view is not QwertKeyboardView!");
        }

        this.removeKeyBoard();
        this.removeQwertSwitchItemView();
    }

    private static class HwVirtualKeyBoardManagerHolder {
        private static HwVirtualKeyBoardManager instance = new HwVirtualKeyBoardManager();

        private HwVirtualKeyBoardManagerHolder() {
        }
    }
}
