/*
 * A SwitchPreference that updates its switch widgets without firing their change listeners, then
 * routes user toggles through a private Listener. onBindView strips the listener from a Switch
 * found in the row, lets the superclass bind, and sets the custom_switch_style view from
 * isChecked() with its listener detached. It then attaches Listener, which passes each user change
 * to callChangeListener and either stores the change or reverts the widget.
 */
package com.huawei.ahdp.impl.utils;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.huawei.ahdp.R;

/**
 * 绑定视图时先将Switch的监听置空，设置完状态后再赋值，避免设置状态时触发onCheckedChanged回调。
 */
public class HwSwitchPreference extends SwitchPreference {
    private final Listener listener = new Listener();
    

    public HwSwitchPreference(Context context) {
        super(context, null);
    }
    

    public HwSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    

    public HwSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    

    /**
     * Depth-first search. Within one group it stops at the first Switch child, but that return
     * ends only the current level, so a parent keeps scanning its later children.
     */
    private void clearSwitchListeners(ViewGroup viewGroup) {
        if (viewGroup == null) {
            return;
        }
        
        int childNum = viewGroup.getChildCount();
        for (int i = 0; i < childNum; ++i) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof Switch) {
                ((Switch) view).setOnCheckedChangeListener(null);
                return;
            }
            else if (view instanceof ViewGroup) {
                clearSwitchListeners((ViewGroup) view);
            }
        }
    }
    

    @Override
    protected void onBindView(View view) {

        // 在调用super.onBindView之前，将Switch的监听置空，
        // 避免Switch在改变checked状态时触发onCheckedChanged回调
        clearSwitchListeners((ViewGroup) view);
        super.onBindView(view);
        
        // 查找自定义的style，设置状态。
        View switchView = view.findViewById(R.id.custom_switch_style);
        // Without a Checkable view under that id, only the superclass binding applies and no
        // Listener is attached.
        if (switchView == null || !(switchView instanceof Checkable)) {
            return;
        }
        
        // Only a Switch has its listener swapped here; any other Checkable just has its state set.
        boolean isSwitch = switchView instanceof Switch;
        // 设置custom_switch的状态前，将listener置空。
        if (isSwitch) {
            ((Switch) switchView).setOnCheckedChangeListener(null);
        }
        
        // 设置custom_switch的状态
        Checkable checkableSwitch = (Checkable) switchView;
        checkableSwitch.setChecked(isChecked());
        
        // 将listener置回
        if (isSwitch) {
            ((Switch) switchView).setOnCheckedChangeListener(listener);
        }
    }
    

    private class Listener implements CompoundButton.OnCheckedChangeListener {
        Listener() {
            super();
        }
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!callChangeListener(isChecked)) {
                // 如果 callChangeListener 返回 false，则还原复选框的状态。
                buttonView.setChecked(!isChecked);
            }
            else {
                // Stores the accepted state in the preference, so the next bind shows it.
                setChecked(isChecked);
            }
        }
    }
}
