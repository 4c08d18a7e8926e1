/*
 * Shows one ViewPager page per VM with a connect button and, depending on VM type and platform
 * kind, a restart button, and keeps sending heartbeats for a while after a restart action. The
 * host calls setLaunchInfo and populateVmPages; onCreateView supplies the inflater and sets
 * needsRefresh, so a populate call made before the view exists only stores the list and size, and
 * onResume rebuilds the pages later. Both page change listeners write currentPage, which the
 * connect button and RestartClickListener use to pick the VM. resetIdleTimer starts the timer,
 * onTimeOut sends heartbeats until the fifth tick stops it, and onPause stops it as well.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.CirclePageIndicator;
import com.huawei.ahdp.utils.TimerHandler;
import com.huawei.ahdp.wi.cs.VmModel;

import java.util.ArrayList;
import java.util.List;

public class DesktopFragment extends Fragment implements TimerHandler.OnTimerListener {

    /**
     * View created by this fragment
     */
    private View rootView = null;

    /**
     * Inflater to create view
     */
    private LayoutInflater inflater;

    /**
     * Page Indicator
     */
    private PageIndicator pageIndicator = null;

    /**
     * Pages
     */
    private List<View> pageViews = null;

    /**
     * Current page shown
     */
    int currentPage = 0;

    /**
     * VM list
     */
    ArrayList<VmModel> vmList = null;

    /**
     * launch type
     */
    int launchType = 0;

    /**
     * Launch flag
     */
    int launchFlag = 0;

    /**
     * This flag determines whether to rebuild the pages on resume
     */
    private boolean needsRefresh = false;

    /**
     * Size used to scale the page items
     */
    int itemSize = 0;


    /** Flag used to indicate if emergency login */
    private boolean isEmergencyLogin = false;

    /**
     * access zone
     */
    private String accessZone = null;

    /**
     * Timer
     */
    private int idleCount = 0;
    /**
     * Counted by onTimeOut through idleCount; resetIdleTimer sets idleCount back to 0 and starts
     * this timer if it is not running.
     */
    private TimerHandler idleTimer = new TimerHandler(this, 5*3000, 5);

    /**
     * Listener
     */
    public DesktopListener listener = null;

    /**
     * desktop listener
     */
    public interface DesktopListener {
        void onVmConnect(VmModel vm);
        void onHeartbeat();
        /**
         * isForce is false from the plain restart button and true from the force restart button of
         * RestartClickListener.
         */
        void onRestartVm(VmModel vm, boolean isForce);
        /**
         * RestartClickListener's force shutdown button calls this with isForce true.
         */
        void onForceShutdown(VmModel vm, boolean isForce);
        /**
         * Receives currentPage, not a VM, when a page's connect button is clicked.
         */
        void onConnectClick(int index);
    }

    /**
     * Set launch info
     */
    public void setLaunchInfo(int launchType, int launchFlag,  String accessZone) {
        // accessZone is read by populateVmPages and the launch values by connectFirstVm; calling
        // this after populateVmPages does not change pages already built.
        this.launchType = launchType;
        this.launchFlag = launchFlag;
        this.accessZone = accessZone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_item1, null);
        this.inflater = inflater;
        // Makes the next onResume rebuild the pages from any vmList stored before this view
        // existed.
        needsRefresh = true;
        final Bundle args = getArguments();
        if (args != null) {
            // Read by populateVmPages: with this flag set, a VM in restart mode 1 gets neither a
            // restart listener nor a visibility change.
            isEmergencyLogin = args.getBoolean("isEmergencyLogin");
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops heartbeats while the fragment is paused; resetIdleTimer starts them again.
        if (idleTimer.isInTimer()) {
            idleTimer.stopTimer();
        }
    }

    /**
     * Written and read by RestartClickListener: the dialog it shows, which its buttons dismiss,
     * and the dialog button height and width it derives from itemSize.
     */
    AlertDialog restartDialog = null;
    int buttonSize = 0;
    int buttonWidth = 0;

    @SuppressLint("NewApi")
    public void populateVmPages(ArrayList<VmModel> vmList, int medItemSize) {
        // The list and size are stored before the inflater check, so a call made before
        // onCreateView still lets onResume rebuild the pages later.
        this.vmList = vmList;
        final int viewSize = medItemSize;
        this.itemSize = medItemSize;
        int iconSize;

        // Return if vmlist is null or inflater is null
        if ((this.vmList == null) || (inflater == null))
            return;

        // Create a new list of pages
        pageViews = new ArrayList<>();

        // Create pages that show the vms
        for (VmModel vm : vmList) {

            // Get the vm name
            if ((vm.getName() == null)||(vm.getName().isEmpty()))
                continue;

            // Get vm state
            if ((vm.getState() == null)||(vm.getState().isEmpty()))
                continue;

            // Reached only for VMs with a non-empty name and state; each one gets its own page.
            View view = inflater.inflate(R.layout.desktop_layout, null);
            if (view != null) {

                // Get the layout from the page
                final RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.desktop_layout_r);
                if (itemLayout != null) {
                    //Set the size of the item
                   iconSize = (int) (viewSize * 0.50f);
                    // With itemSize 1000, iconSize is 500, so the item becomes a 500 by 500
                    // square.
                    ViewGroup.LayoutParams params = itemLayout.getLayoutParams();
                    params.height = iconSize;
                    params.width = params.height;
                    itemLayout.setLayoutParams(params);
                }

                TextView name = (TextView)view.findViewById(R.id.desktop_text);
                // A missing view returns from the whole method, so the pager keeps its previous
                // adapter and the pages built so far are dropped.
                if (name == null)
                    return;
                // Set the text title
                name.setText(vm.getName());

                //Get the connect button from the item layout
                ImageView va = (ImageView)view.findViewById(R.id.desktop_connect);
                if (va == null)
                    return;

                // Get the restart button from the item layout
                ImageView restartButton = (ImageView) view.findViewById(R.id.desktop_restart);
                if (restartButton == null) {
                    return;
                }

                //Get the layout of va & restart button from the item layout
                LinearLayout connectLayout = (LinearLayout) view.findViewById(R.id.desktop_connect_l);
                if (connectLayout == null) {
                    return;
                }

                // Set the padding of layout of connect button
                connectLayout.setPadding(0, 0, 0 ,(int) (viewSize * 0.1f));
                // With itemSize 1000: connect layout bottom padding 100, restart button 75 by 75
                // with right margin 45 and bottom margin 110, aligned to the right edge below the
                // connect layout, and connect button 117 by 95.
                iconSize = (int) (viewSize * 0.075f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
                params.setMargins(0, 0, (int) (viewSize * 0.045f), (int) (viewSize * 0.11f));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.BELOW, R.id.desktop_connect_l);
                // Set layout parameters for restart button
                restartButton.setLayoutParams(params);

                // Set Size of the connect button
                ViewGroup.LayoutParams connectParams = va.getLayoutParams();
                connectParams.width = (int) (viewSize * 0.117f);
                connectParams.height = (int) (viewSize * 0.095f);
                // Set layout parameters for connect button
                va.setLayoutParams(connectParams);

                // An unregistered VM shows the unusable background; the restart actions in
                // RestartClickListener set the same background.
                if ((vm.getState() != null)&&(vm.getState().equalsIgnoreCase("UNREGISTER"))) {
                    itemLayout.setBackground(requireContext().getDrawable(R.drawable.computer_unusable));
                }

                // Set the connect listener
                va.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (listener != null) {
                            // Passes the page currently shown, as tracked by the page listeners,
                            // not a position captured when this page was built.
                            listener.onConnectClick(currentPage);
                        }
                    }
                });

                // Restart mode: 0 - hidden, 1 - restart with force options, 2 - restart only
                int restartMode;

                // Type gives a first mode: a singleVm gets force options; a vmGroup only when its
                // op flag is present and not "false"; a vmStaticGroup only when its flag is
                // present and not "true"; any other type hides the button.
                if (vm.getType().equals("singleVm")) {
                    restartMode = 1;
                } else if (vm.getType().equals("vmGroup")) {
                    String groupVmOpFlag = vm.getGroupVmOpFlag();
                    if ((groupVmOpFlag != null) &&
                            !groupVmOpFlag.equals("false")) {
                        restartMode = 1;
                    } else {
                        restartMode = 0;
                    }
                } else if (vm.getType().equals("vmStaticGroup")){
                    String  isFirstStaticGroup  = vm.getIsFistStaticGroup();
                    if ((isFirstStaticGroup != null)&&!isFirstStaticGroup.equals("true")) {
                        restartMode = 1;
                    } else {
                        restartMode = 0;
                    }
                } else {
                    restartMode = 0;
                }
                // check the platform kind
                if (TextUtils.isEmpty(vm.getPlatformKind())) {
                    restartMode = 0;
                } else {
                    // The platform kind then overrides the type result. Example: a singleVm of
                    // kind 3 that is not linux gets mode 2 since 3 > 0; with kind 0 it keeps mode
                    // 1 from its type. A kind that is not a decimal integer makes Integer.valueOf
                    // throw NumberFormatException.
                    if (vm.getPlatformKind().equals("2")) {
                        restartMode = 1;
                    } else if (Integer.valueOf(vm.getPlatformKind()) > 0) {
                        restartMode = 2;
                    }
                    // Linux VMs of kind 2 or 0 get force options, as does kind 1 in the public
                    // access zone; these checks run last, so kind 1 moves from mode 2 back to 1.
                    if (vm.getOsType() != null && vm.getOsType().equals("linux")
                            && (vm.getPlatformKind().equals("2") || vm.getPlatformKind().equals("0"))) {
                        restartMode = 1;
                    }
                    if(accessZone != null && vm.getPlatformKind().equals("1") && accessZone.equals("public")){
                      restartMode = 1;
                    }
                }

                // Mode 0 uses INVISIBLE, so the button keeps its space in the layout. In mode 1
                // during an emergency login no branch runs, so the button keeps its layout
                // visibility and gets no listener.
                if (restartMode == 0) {
                    restartButton.setVisibility(View.INVISIBLE);
                } else if (2 == restartMode) {
                    // restart only, force options hidden
                    restartButton.setVisibility(View.VISIBLE);
                    restartButton.setOnClickListener(new RestartClickListener(this, false, itemLayout));
                } else if (!isEmergencyLogin) {
                    // restart with force options
                    restartButton.setVisibility(View.VISIBLE);
                    restartButton.setOnClickListener(new RestartClickListener(this, true, itemLayout));
                }


            }

            // Add the page view
            pageViews.add(view);
        }

        // A new adapter is set on every populate call, replacing the earlier page views.
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);

        // Set adapter
        pager.setAdapter(new DesktopPagerAdapter(pageViews));

        // Set change listener
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // 0 is ViewPager.SCROLL_STATE_IDLE, so the indicator moves only once scrolling has
                // stopped.
                if (state == 0) {
                    //scroll stopped
                    if (pageIndicator != null) {
                        pageIndicator.setCurrentItem(currentPage);
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page, so currentPage follows a drag
                // and settles on the shown page when scrolling stops.
                currentPage = position;
            }

            @Override
            public void onPageSelected(int position) {
            }
        });

        // select current page
        pager.setCurrentItem(currentPage);

        // show Page indicator
        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        ((CirclePageIndicator) pageIndicator).setViewPager(pager, currentPage);
        // setViewPager starts at currentPage, so a rebuild in onResume keeps the page the user was
        // on; refreshVmPages does nothing until this assignment has run.
        pageIndicator.notifyDataSetChanged();

        // Also records the scrolled position in currentPage when the indicator reports page
        // scrolls.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageSelected(int position) {}
        });
    }

    /**
     * Redraws the pages and the indicator after populateVmPages.
     */
    public void refreshVmPages() {
        // pageIndicator is set only at the end of populateVmPages, so this does nothing before a
        // populate call has completed.
        if (rootView == null || pageIndicator == null) {
            return;
        }
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        if (pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Static and package-visible so RestartClickListener can call it after each restart or
     * shutdown request; resetting the count gives four more heartbeats before the timer stops.
     */
    static void resetIdleTimer(DesktopFragment desktopFragment) {

        // Start the timer if it is not running
        if (!desktopFragment.idleTimer.isInTimer())
            desktopFragment.idleTimer.startTimer(true);

        // Reset counter
        desktopFragment.idleCount = 0;
    }


    public void connectFirstVm() {
        if ((launchType == 1) && (launchFlag == 0)
                && (vmList != null) && (listener != null)) {
            // Auto-connects to the first list entry only when launch type is 1 and launch flag is
            // 0, as stored by setLaunchInfo.
            listener.onVmConnect(vmList.get(0));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds pages after onCreateView recreated the view, using the list and size kept from
        // the last populate call; clearing needsRefresh makes later resumes skip this.
        if (needsRefresh && (vmList != null)) {
            populateVmPages(vmList, itemSize);
            needsRefresh = false;
        }
    }

    @Override
    public void onTimeOut(int timer) {
        // Timed out
        if (++idleCount == 5) {
            // Example: after resetIdleTimer, ticks 1 to 4 each call onHeartbeat, and tick 5 stops
            // the timer.
            if (idleTimer.isInTimer())
                idleTimer.stopTimer();

        } else {
            // send heartbeat
            if (listener != null) {
                listener.onHeartbeat();
            }
        }
    }

}
