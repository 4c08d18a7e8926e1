package com.huawei.ahdp.session;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.listener.ExtendKeyBarHandler;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.settings.ExtendKeySettings;
import com.huawei.ahdp.utils.PcModeUtils;

/**
 * Toolbar of extend keys read from settings. Button id -1 opens key settings, -2 toggles the pin,
 * and any other id is sent as a key.
 */
public class SessionExtendKeyBar extends RelativeLayout implements View.OnClickListener {
    public ExtendKeyBarHandler handler;
    public LinearLayout keyBarLayout;
    public ImageButton pinButton;
    public String excludedName;
    public boolean pinned;

    public SessionExtendKeyBar(Context context) {
        super(context);
    }

    /**
     * Sends a release for keys 0, 2 and 3, which loadKeys makes toggle buttons, so none stays held
     * when the bar is rebuilt.
     */
    public final void releaseKeys() {
        if (handler != null) {
            handler.sendKey(0, false);
            handler.sendKey(2, false);
            handler.sendKey(3, false);
        }
    }

    /**
     * Clears and rebuilds the bar, releasing held keys first. With skipExcluded, a key whose name
     * matches excludedName, ignoring case, is left out.
     */
    public final void loadKeys(boolean skipExcluded) {
        if (keyBarLayout != null) {
            keyBarLayout.removeAllViews();
            releaseKeys();
            for (Integer key : HDPSettings.ExtendKey.get(getContext())) {
                int keyId = key;
                if (skipExcluded && HDPSettings.ExtendKey.getName(keyId).equalsIgnoreCase(excludedName)) {
                    continue;
                }
                final ExtendKeyButton button = new ExtendKeyButton(getContext());
                button.setId(keyId);
                button.setText(HDPSettings.ExtendKey.getName(keyId));
                button.setOnClickListener(this);
                // Key 1 acts as press and hold: a long press sends key 36 down, and lifting the
                // finger sends it up.
                if (keyId == 1) {
                    // 长按时按住键36，抬起时释放
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (handler != null) {
                                button.mode = 1;
                                button.setActive(true);
                                handler.sendKey(36, ((ExtendKeyButton) view).toggled);
                            }
                            return true;
                        }
                    });
                    button.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Only acts after a long press has set mode 1. Returning false
                                // lets normal click and long click handling go on.
                                if (button.mode == 1) {
                                    button.setActive(false);
                                    button.mode = 0;
                                    handler.sendKey(36, ((ExtendKeyButton) view).toggled);
                                }
                            }
                            return false;
                        }
                    });
                }
                // Keys 0, 2 and 3 flip their toggled state on each click. Other keys keep mode 0
                // and are always sent with toggled false.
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
        if (id != -2) {
            if (id != -1) {
                if (handler != null) {
                    handler.sendKey(v.getId(), ((ExtendKeyButton) v).toggled);
                }
            } else if (handler != null) {
                VmWindow vmWindow = handler.vmWindow;
                vmWindow.prepareSettings();
                vmWindow.openingSettings = true;
                Intent intent = new Intent(vmWindow, ExtendKeySettings.class);
                // REORDER_TO_FRONT brings an existing settings activity forward instead of
                // stacking a new one. The request code is 1.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                vmWindow.startActivityForResult(intent, 1);
            }
        } else {
            // 切换工具栏固定状态
            pinned = !pinned;
            pinButton.setImageResource(pinned ? R.drawable.keyboard_toolbar_pin_selected : R.drawable.keyboard_toolbar_pin);
            if (handler != null) {
                VmWindow vmWindow = handler.vmWindow;
                // The session layout is resized to the full root height only outside PC mode,
                // after unpinning, and while the layout is not locked.
                if (!PcModeUtils.isInPCMode(vmWindow) && !pinned && !vmWindow.isLayoutLocked()) {
                    handler.onUnpinned();
                    ViewGroup.LayoutParams layoutParams = vmWindow.sessionLayout.getLayoutParams();
                    layoutParams.height = vmWindow.rootLayout.getHeight();
                    vmWindow.sessionLayout.setLayoutParams(layoutParams);
                    vmWindow.refreshLayout();
                }
            }
        }
    }

    public interface ExtendKeyBarListener {
    }

    /**
     * Key button that handles its own clicks first, toggling in mode 1, then calls the stored
     * listener.
     */
    public class ExtendKeyButton extends Button implements View.OnClickListener, View.OnGenericMotionListener {

        public final int highlightColor = Color.rgb(22, 126, 255); // #167eff
        public Drawable defaultBackground = null;
        public int mode = 0;

        public boolean toggled = false;
        public View.OnClickListener clickListener;

        public ExtendKeyButton(Context context) {
            super(context);

            // super is needed here because this class's setOnClickListener only stores the
            // listener.
            super.setOnClickListener(this);
            super.setOnGenericMotionListener(this);
            defaultBackground = this.getBackground();
        }

        @Override
        public void setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public final void setActive(boolean active) {
            toggled = active;
            // Color 0 is transparent. When inactive, the saved default background replaces it.
            setBackgroundColor(active ? highlightColor : 0);
            if (!toggled) {
                this.setBackgroundDrawable(defaultBackground);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent _event) {
            // Mouse touches are ignored here, so mouse presses go only through onGenericMotion.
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
            // Only a primary button press clicks. Returning true consumes every generic motion
            // event, hover included.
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
