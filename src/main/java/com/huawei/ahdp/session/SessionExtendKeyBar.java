/*
 * Builds, in code, a 44dp toolbar of extra keys that starts hidden. A settings button sits at the
 * left (id -1) and a pin button at the right (id -2), with a horizontally scrolling row of
 * ExtendKeyButtons between them. updateKeys rebuilds that row from HDPSettings.ExtendKey,
 * optionally skipping the key named excludedName. Every button click goes to onClick, which
 * toggles pinning, opens settings, or forwards the key id and its toggled state to the handler.
 * Keys 0, 2 and 3 act as toggles, and key 1 sends code 36 down on long press and up on release.
 * Nothing reaches the outside until setKeyBarHandler supplies a handler.
 */
package com.huawei.ahdp.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.listener.ExtendKeyBarHandler;
import com.huawei.ahdp.model.HDPSettings;

public class SessionExtendKeyBar extends RelativeLayout implements View.OnClickListener {
    public ExtendKeyBarHandler handler;
    public LinearLayout keyBarLayout;
    public ImageButton pinButton;
    public String excludedName;
    public boolean pinned;

    public SessionExtendKeyBar(Context context) {
        super(context);
        // 44dp converted to pixels and truncated by the cast, e.g. 132 px at density 3.0; used for
        // the bar height and both square buttons.
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44.0F,
                context.getResources().getDisplayMetrics());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        setBackgroundColor(Color.rgb(48, 48, 48));
        setVisibility(View.GONE);

        ImageButton settingsButton = new ImageButton(context);
        // onClick tells the settings and pin buttons apart from key buttons by these two ids.
        settingsButton.setId(-1);
        settingsButton.setImageResource(android.R.drawable.ic_menu_preferences);
        settingsButton.setOnClickListener(this);
        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(barHeight, barHeight);
        settingsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(settingsButton, settingsParams);

        pinButton = new ImageButton(context);
        pinButton.setId(-2);
        pinButton.setImageResource(R.drawable.keyboard_toolbar_pin);
        pinButton.setOnClickListener(this);
        RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(barHeight, barHeight);
        pinParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(pinButton, pinParams);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        keyBarLayout = new LinearLayout(context);
        keyBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        scrollView.addView(keyBarLayout);
        RelativeLayout.LayoutParams keysParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, barHeight);
        // Between the two buttons; their negative ids cannot serve as layout anchors.
        keysParams.leftMargin = barHeight;
        keysParams.rightMargin = barHeight;
        addView(scrollView, keysParams);
    }

    public void setKeyBarHandler(ExtendKeyBarHandler handler) {
        this.handler = handler;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Open means the bar is showing and pinned, so it stays when the soft keyboard goes.
     */
    public boolean isKeyBarOpen() {
        return pinned && getVisibility() == View.VISIBLE;
    }

    /**
     * Releases the held keys and closes the bar unless it is pinned.
     */
    public void dismiss() {
        // Every child of keyBarLayout is an ExtendKeyButton, because updateKeys adds only those,
        // so the cast holds and each highlight is cleared.
        releaseKeys();
        for (int i = 0; i < keyBarLayout.getChildCount(); i++) {
            ((ExtendKeyButton) keyBarLayout.getChildAt(i)).setActive(false);
        }
        if (!pinned) {
            setVisibility(View.GONE);
        }
    }

    /**
     * Sends a release for keys 0, 2 and 3, which updateKeys makes toggle buttons, so none stays held
     * when the bar is rebuilt.
     */
    public final void releaseKeys() {
        if (handler != null) {
            handler.onExtendKeyAction(0, false);
            handler.onExtendKeyAction(2, false);
            handler.onExtendKeyAction(3, false);
        }
    }

    public final void updateKeys(boolean skipExcluded) {
        if (keyBarLayout != null) {
            // Old buttons are removed and the toggle keys released first, so the new, untoggled
            // buttons never leave a key held on the remote side.
            keyBarLayout.removeAllViews();
            releaseKeys();
            for (Integer key : HDPSettings.ExtendKey.get(getContext())) {
                int keyId = key;
                // With excludedName null, equalsIgnoreCase returns false and no key is skipped.
                if (skipExcluded && HDPSettings.ExtendKey.getName(keyId).equalsIgnoreCase(excludedName)) {
                    continue;
                }
                final ExtendKeyButton button = new ExtendKeyButton(getContext());
                // The key id doubles as the view id, and onClick forwards it as the action code.
                button.setId(keyId);
                button.setText(HDPSettings.ExtendKey.getName(keyId));
                button.setOnClickListener(this);
                if (keyId == 1) {
                    // 长按时按住键36，抬起时释放
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (handler != null) {
                                // mode 1 marks the long press as in progress for the touch
                                // listener; setActive(true) makes toggled true, so 36 is sent down
                                // here and later sent up by the touch listener after
                                // setActive(false).
                                button.mode = 1;
                                button.setActive(true);
                                handler.onExtendKeyAction(36, ((ExtendKeyButton) view).toggled);
                            }
                            return true;
                        }
                    });
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // A cancelled gesture releases key 36 just like a lifted finger.
                            if (event.getAction() == MotionEvent.ACTION_UP
                                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (button.mode == 1) {
                                    button.setActive(false);
                                    button.mode = 0;
                                    handler.onExtendKeyAction(36, ((ExtendKeyButton) view).toggled);
                                }
                            }
                            // Returning false lets normal click and long-click detection keep
                            // running on this button.
                            return false;
                        }
                    });
                }
                // Toggle keys: each click flips toggled before onClick forwards it, so the first
                // click sends (id, true) and the next sends (id, false).
                if (keyId == 0 || keyId == 3 || keyId == 2) {
                    button.mode = 1;
                }
                keyBarLayout.addView(button);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The pin button (-2) toggles pinning, settings (-1) opens settings, and any other id is a
        // key button.
        if (id != -2) {
            if (id != -1) {
                if (handler != null) {
                    handler.onExtendKeyAction(v.getId(), ((ExtendKeyButton) v).toggled);
                }
            } else if (handler != null) {
                handler.onOpenSettings();
            }
        } else {
            // 切换工具栏固定状态
            pinned = !pinned;
            pinButton.setImageResource(pinned ? R.drawable.keyboard_toolbar_pin_selected : R.drawable.keyboard_toolbar_pin);
            // After unpinning, the handler gives the session layout its full height back when no
            // soft keyboard is up.
            if (handler != null && !pinned) {
                handler.onKeyBarStateChanged(false);
            }
        }
    }

    public interface ExtendKeyBarListener {
        void onExtendKeyAction(int code, boolean keyDown);

        void onOpenSettings();

        void onKeyBarStateChanged(boolean isOpening);
    }

    /**
     * Intercepts its own clicks so that a toggle key flips state before the outer listener sees
     * it.
     */
    public class ExtendKeyButton extends Button implements View.OnClickListener, View.OnGenericMotionListener {

        public final int highlightColor = Color.rgb(22, 126, 255); // #167eff
        public Drawable defaultBackground = null;
        public int mode = 0;

        public boolean toggled = false;
        public View.OnClickListener clickListener;

        public ExtendKeyButton(Context context) {
            super(context);

            // The real listener is registered through super, and the override below only stores
            // the outer one, so a later setOnClickListener call cannot replace this toggling step.
            super.setOnClickListener(this);
            super.setOnGenericMotionListener(this);
            // The theme background is kept so it can be restored when the key is deactivated.
            defaultBackground = this.getBackground();
        }

        @Override
        public void setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public final void setActive(boolean active) {
            toggled = active;
            // A colour of 0 is transparent; when inactive, the stored default drawable then
            // replaces it.
            setBackgroundColor(active ? highlightColor : 0);
            if (!toggled) {
                this.setBackgroundDrawable(defaultBackground);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent _event) {
            // Touch events from a mouse are not consumed here, so mouse presses are handled only
            // through onGenericMotion.
            if (_event.getSource() == InputDevice.SOURCE_MOUSE) {
                return false;
            } else {
                return super.onTouchEvent(_event);
            }
        }

        @Override
        public void onClick(View v) {
            if (v != null) {
                if (mode == 1) {
                    setActive(!toggled);
                }

                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }
        }

        /**
         * Handle direct clicks from stylus or mouse
         */
        @Override
        public boolean onGenericMotion(View _view, MotionEvent _event) {
            // Only a primary-button press counts as a click; the method returns true for every
            // generic motion event, whatever its kind.
            if ((_event.getButtonState() == MotionEvent.BUTTON_PRIMARY) && (_event.getAction() == MotionEvent.ACTION_BUTTON_PRESS)) {
                if (_view != null) {
                    if (mode == 1) {
                        setActive(!toggled);
                    }

                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                }
            }
            return true;
        }
    }
}
