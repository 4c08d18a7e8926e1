/*
 * Builds the session's app menu. It inflates the menu layout, binds the active-app list view to an
 * adapter over activeApps, and reads the access mode from the fragment arguments. Only in access
 * mode 1000 does it show the main-page button. Releasing that button either ends the session (when
 * the activity's own mode is 1002) or finishes VmActivity with result 201 carrying the token and
 * UI style. vmHolder must be set before that button is released, because the touch handler reads
 * vmHolder.activity. AppListAdapter fills each row according to its layout id: name plus icon for
 * active items, icon only for "my" items.
 */
package com.huawei.ahdp.session;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.control.UpdateVmList;
import com.huawei.ahdp.model.SessionState;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.wi.cs.App;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.HashSet;

public class MenuFragment extends Fragment {
    public static final String TAG = "MenuFragment";
    private final HashSet<View> edittextViews = new HashSet<>();
    // app维度的布局
    public final ArrayList<App> activeApps = new ArrayList<>();
    public final ArrayList<App> myApps = new ArrayList<>();
    /**
     * Assigned from outside this class; the main-page touch handler casts its activity to
     * VmActivity, so it must hold a VmActivity by then.
     */
    public VmHolder vmHolder;
    public ListView activeListView;
    public View rootView;
    public AppListAdapter activeAdapter;
    public AppListAdapter myAdapter;
    public boolean debuggable;
    /**
     * Stays 1000 only when there is no arguments bundle; a bundle without the "cloud_login_mode"
     * key yields Bundle.getInt's default of 0, which hides the main-page button.
     */
    public int accessMode = 1000;

    public MenuFragment() {
        Log.d(TAG, "MenuFragment");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.app_fragment_menu, container, false);
        activeListView = (ListView) rootView.findViewById(R.id.active_list);

        // ArrayAdapter keeps a reference to activeApps, so later edits to that list show after the
        // adapter is notified.
        activeAdapter = new AppListAdapter(this.getActivity(), R.layout.active_app_item, this.activeApps);
        activeListView.setAdapter(activeAdapter);

        myAdapter = new AppListAdapter(this.getActivity(), R.layout.my_app_item, this.myApps);

        activeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                App app = activeAdapter.getItem(position);
                if (app != null) {
                    SessionState.getInstance();
                    app.getAppinfo().getAppWindowsId();
                }
            }
        });

        debuggable = isDebugVersion(this.getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            accessMode = bundle.getInt("cloud_login_mode");
            Log.i(TAG, "accessMode: " + accessMode);
        }

        // The button starts hidden in the layout and is revealed and wired only in this mode.
        if (accessMode == 1000) {
            Button appMainInterfaceButton = (Button) rootView.findViewById(R.id.app_mainpage);
            appMainInterfaceButton.setVisibility(View.VISIBLE);
            appMainInterfaceButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // Acts on the finger lifting, not on press or move.
                    if (MotionEvent.ACTION_UP == action) {
                        VmActivity vmActivity = (VmActivity) vmHolder.activity;
                        Log.v("VmAct", "back to wi for sbc, mAccessMode: " + vmActivity.accessMode);
                        // In mode 1002 the session is ended instead of returning a result to the
                        // caller.
                        if (vmActivity.accessMode == 1002) {
                            vmActivity.finishSession(false);
                            return true;
                        }
                        // 返回WI页面，携带token与界面风格
                        VmService.returnedToWi = true;
                        Intent intent = new Intent();
                        intent.putExtra("token_id", UpdateVmList.getInstance(vmActivity).tokenId);
                        intent.putExtra("ui_style", vmActivity.uiStyle);
                        // Result code 201 together with the intent tells the launching activity to
                        // go back to WI with the token and style.
                        vmActivity.setResult(201, intent);
                        vmActivity.finish();
                    }
                    // Returning true for every action, including ACTION_DOWN, keeps the gesture on
                    // this button so the ACTION_UP arrives here.
                    return true;
                }
            });
        }

        return rootView;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags; any exception while reading them is
     * logged and reported as not debuggable.
     */
    public static boolean isDebugVersion(Context context) {
        try {
            int flag = context.getApplicationInfo().flags;
            return (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Log.w(TAG, "Exception: " + e.getMessage());
            return false;
        }
    }

    public interface MenuCallback {
    }

    /**
     * One adapter class serves both row layouts; layoutId picks which views getView fills.
     */
    public class AppListAdapter extends ArrayAdapter<App> {
        public final int layoutId;
        public final Context context;

        public AppListAdapter(Activity activity, int layout, ArrayList<App> data) {
            super(activity, layout, data);
            this.context = activity;
            this.layoutId = layout;
        }

        /**
         * convertView: 用于将之前加载好的布局进行缓存，以便之后进行重用
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is filled again, so it shows the app at this position.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(layoutId, null);
            }
            App app = getItem(position);
            AppModel item = null;
            if (app != null) {
                item = app.getAppinfo();
            }
            // When the App or its AppModel is null no view is touched, so the row keeps whatever
            // it showed before.
            if (item != null) {
                if (layoutId == R.layout.active_app_item) {
                    TextView appName = (TextView) convertView.findViewById(R.id.active_app_name);
                    ImageView icon = (ImageView) convertView.findViewById(R.id.active_app_icon);

                    appName.setText(item.getName());
                    icon.setImageBitmap(item.getIcon());
                } else if (layoutId == R.layout.my_app_item) {
                    ImageView icon = (ImageView) convertView.findViewById(R.id.my_app_icon);

                    icon.setImageBitmap(item.getIcon());
                }
            }
            return convertView;
        }

    }

}
