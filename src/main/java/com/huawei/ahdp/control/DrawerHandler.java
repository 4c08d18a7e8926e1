/*
 * Builds the two-tab control drawer inside an already created fragment view: a control-center tab
 * and a my-desk tab, each backed by a child fragment in a FragmentTabHost. The disconnect and
 * settings buttons forward to a ControlCenterListener as page 0 and page 1. A tab-change listener
 * restyles every tab indicator so only the current one shows white text and an underline. The
 * constructor reads the fragment's view, so it must run after that view exists, and the listener
 * must be set before the buttons are clicked.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.utils.Log;

public class DrawerHandler {
    private String logTag = "DrawerHandler";

    /**
     * Set up in the constructor with the child fragment manager; later reads such as hideSecondTab
     * go through this same host.
     */
    FragmentTabHost tabHost;

    ControlCenterListener controlCenterListener = null;

    public interface ControlCenterListener {
        void onPageSelected(int page);
    }

    Activity activity;

    private TextView disconnectView;
    private ImageView settingsView;

    /**
     * Must be called once the fragment's view has been created, since getView() is dereferenced
     * directly; HwBottomFragment does this from onViewCreated.
     */
    public DrawerHandler(Fragment fragment) {
        Log.i(logTag, "Begin init view");
        activity = fragment.requireActivity();
        tabHost = fragment.getView().findViewById(android.R.id.tabhost);
        // setup has to run before any addTab call; tab fragments are placed in
        // android.R.id.tabcontent and managed by the fragment's child manager, so they are nested
        // inside this fragment.
        tabHost.setup(activity, fragment.getChildFragmentManager(), android.R.id.tabcontent);

        disconnectView = fragment.getView().findViewById(R.id.tv_disconnect);
        settingsView = fragment.getView().findViewById(R.id.iv_settings);
        // The two buttons are pages 0 (exit) and 1 (settings) of the control center listener.
        disconnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, not captured here, so setting it after
                // construction still takes effect, but a click before any listener is set has
                // nothing to call.
                controlCenterListener.onPageSelected(0);
            }
        });

        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlCenterListener.onPageSelected(1);
            }
        });

        TabHost.TabSpec localResTabSpec;
        TabHost.TabSpec cloudResTabSpec;
        String controlCenterText = "控制中心";
        String mydeskText = "我的桌面";
        if (activity != null) {
            controlCenterText = activity.getResources().getString(R.string.control_center);
            mydeskText = activity.getResources().getString(R.string.control_mydesk);
        }
        // The indices passed to createTabView match the tab positions, so tab 0 starts styled as
        // selected, matching the host's initial current tab.
        localResTabSpec = tabHost.newTabSpec("tab_control_center")
                .setIndicator(createTabView(0, controlCenterText));
        tabHost.addTab(localResTabSpec, ControllerFragment.class, null);
        cloudResTabSpec = tabHost.newTabSpec("tab_control_mydesk")
                .setIndicator(createTabView(1, mydeskText));
        tabHost.addTab(cloudResTabSpec, MyDeskFragment.class, null);

        // Restyles all indicators on every change rather than only the old and new ones, so the
        // styling stays correct whichever tab was selected before.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                TabWidget tw = tabHost.getTabWidget();
                for (int i = 0; i < tw.getChildCount(); i++) {
                    View childAt = tw.getChildAt(i);
                    // Compares against getCurrentTab() by position, not the tabId string, so it
                    // relies on indicator order matching the order tabs were added.
                    if (i == tabHost.getCurrentTab()) {
                        TextView tv_tab = childAt.findViewById(R.id.tv_tab);
                        tv_tab.setTextColor(Color.WHITE);
                        View line = childAt.findViewById(R.id.tab_line);
                        line.setVisibility(View.VISIBLE);
                    } else {
                        TextView tv_tab = childAt.findViewById(R.id.tv_tab);
                        tv_tab.setTextColor(ContextCompat.getColor(activity, R.color.Color_tab_gray));
                        View line = childAt.findViewById(R.id.tab_line);
                        line.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * @param which index of the tab; index 0 is shown as selected
     * @param tabText tab text
     * @return View
     * the newly created View.
     */
    public View createTabView(int which, String tabText) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with no parent, so layout params from the XML root are not applied; the
        // returned view gets its params when the TabWidget adds it.
        View itemView = inflater.inflate(R.layout.tab_item, null);

        RelativeLayout tabItemLayout = itemView.findViewById(R.id.tab_item_root);
        TextView tv_tab = tabItemLayout.findViewById(R.id.tv_tab);
        View line = tabItemLayout.findViewById(R.id.tab_line);
        // Uses the same white-with-line and gray-without-line styling as the tab-change listener,
        // so a freshly built indicator looks like its listener-styled state.
        if (0 == which) {
            //default is the first tab
            tv_tab.setTextColor(Color.WHITE);
            line.setVisibility(View.VISIBLE);
        } else {
            tv_tab.setTextColor(ContextCompat.getColor(activity, R.color.Color_tab_gray));
            line.setVisibility(View.GONE);
        }
        tv_tab.setText(tabText);

        return tabItemLayout;
    }

    /**
     * Safe to call before or without tabs: it returns if there is no host and does nothing if
     * there is no second indicator.
     */
    public void hideSecondTab() {
        if (tabHost == null) {
            return;
        }
        TabWidget tabWidget = tabHost.getTabWidget();
        View secondTab = tabWidget.getChildAt(1);
        if (secondTab != null) {
            // INVISIBLE keeps the tab's space in the TabWidget, so the first tab keeps its width
            // and position.
            secondTab.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces any earlier listener; the button handlers pick up the new one on their next click.
     */
    public void setControlCenterListener(ControlCenterListener controlCenterListener) {
        Log.i(logTag, "Begin set DrawerHandler listener, controlCenterListener:" + controlCenterListener);

        this.controlCenterListener = controlCenterListener;
    }
}
