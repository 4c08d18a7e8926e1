/*
 * Hosts the side drawer: it inflates the drawer layout once and reuses it across view
 * re-creations, sizes it by device mode and orientation, and attaches a DrawerHandler for the
 * tabs. Settings for the handler (hiding the second tab, the control-center listener) are stored
 * here and only applied in onViewCreated, so they must be set before the view is created. Other
 * callers push live values into the drawer's items: frame rate, network delay and the
 * server-gesture switch.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.PcModeUtils;

public class HwBottomFragment extends Fragment {
    private Activity mActivity;
    private View rootView;
    private DrawerHandler drawerHandler;
    private boolean hideSecondTab = false;
    private DrawerHandler.ControlCenterListener controlCenterListener = null;

    public HwBottomFragment() {
    }

    /**
     * Converts dp to pixels with the display's density and truncates, e.g. 350 dp at density 2.0
     * gives 700 px.
     */
    private int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = requireActivity();
    }

    /**
     * Needs rootView, so it can only run after onCreateView; it edits the existing layout params
     * in place, which the next layout pass reads.
     */
    public void updateDrawerLayout() {
        // Adjust the drawer size to the device mode and orientation
        LinearLayout layout = rootView.findViewById(R.id.drawer_root_layout);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // In pad or PC mode only the width is set; the height stays as given in the XML.
        if (PcModeUtils.isPadOrPcMode(mActivity)) {
            // Pad or PC mode: fixed width
            layoutParams.width = dpToPx(mActivity, 350);
            return;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape
            layoutParams.width = dpToPx(mActivity, 320);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            // Portrait
            layoutParams.height = dpToPx(mActivity, 420);
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // The view is inflated only the first time and then reused, so its state and the
        // DrawerHandler built on it survive later onCreateView calls.
        if (rootView == null) {
            // 加载布局文件
            rootView = inflater.inflate(R.layout.drawer_side_layout, container, false);
        }
        // 获取父控件，即直接缓存该布局的容器。如果不为null，则从父控件中移除该布局
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Re-applied on every view creation so the size follows the current orientation.
        updateDrawerLayout();

        return rootView;
    }

    public void setHideSecondTab(boolean hideSecondTab) {
        this.hideSecondTab = hideSecondTab;
    }

    public void setControlCenterListener(DrawerHandler.ControlCenterListener controlCenterListener) {
        this.controlCenterListener = controlCenterListener;
    }

    /**
     * Does nothing if the view is not created yet or the item is not in the layout.
     */
    public void updateFpsText(int fps) {
        if(getView() == null) {
            return;
        }
        ItemView tv_fps = getView().findViewById(R.id.item_view_fps);
        if(tv_fps == null) {
            return;
        }
        tv_fps.setText(Integer.toString(fps));
    }

    /**
     * Reads rootView instead of getView(), so it requires onCreateView to have run; a setting
     * value of 1 checks the switch and any other value unchecks it.
     */
    public void refreshServerGesture() {
        ItemView ivServerGesture = rootView.findViewById(R.id.item_server_gesture);
        int setValue = HDPSettings.get(mActivity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE);
        boolean status = false;
        if (setValue == 1) {
            status = true;
        }
        if (ivServerGesture != null) {
            ivServerGesture.setChecked(status);
        }
    }

    public void updateInternetDelayText(int delay) {
        if(getView() == null) {
            return;
        }
        ItemView tv_delay = getView().findViewById(R.id.item_view_internet_delay);
        if(tv_delay == null) {
            return;
        }
        // Shows the delay with a "ms" suffix, e.g. 35 becomes "35ms".
        tv_delay.setText(delay + "ms");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        // Created once per fragment instance; since rootView is reused, the same handler keeps
        // working with the same tab host.
        if(drawerHandler == null) {
            drawerHandler = new DrawerHandler(this);
        }

        // Only hides the tab; setting the flag back to false later does not show it again on the
        // reused view.
        if(hideSecondTab) {
            drawerHandler.hideSecondTab();
        }

        // Passed again on every view creation, so a listener set after the view exists reaches the
        // handler only the next time this method runs.
        drawerHandler.setControlCenterListener(controlCenterListener);
    }
}
