/*
 * Builds a settings panel of toggle items and a resolution choice, reading each initial state from
 * HDPSettings and writing it back on every tap, as 1/0 for toggles or 0–2 for the resolution
 * index. The view is inflated once and reused, while onViewCreated re-reads the settings and
 * re-attaches the click listeners each time the view is created. Low-end devices get a separate
 * layout, and only the delay and FPS toggles are wired for it. The three resolution items form a
 * single-choice group through itemViewStates, which onDestroyView empties. The index written here
 * is the resType that DisplayUtil.getRealResolutionInfo later reads under the same PC-mode or
 * normal-mode key.
 */
package com.huawei.ahdp.control;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.huawei.ahdp.core.R;
import com.huawei.ahdp.model.HDPSettings;
import com.huawei.ahdp.utils.ClientTypeUtil;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.PcModeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ControllerFragment extends Fragment {

    /**
     * Takes no arguments, because every initial state is read from HDPSettings in onViewCreated
     * rather than from a Bundle.
     */
    public static Fragment newInstance() {
        Fragment fragment = new ControllerFragment();
        return fragment;
    }

    /**
     * Set in onCreate by requireActivity, which throws if the fragment is not attached; it serves
     * as the context for every HDPSettings read and write, including those made later from click
     * listeners.
     */
    Activity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = requireActivity();
    }

    /**
     * Kept across view destruction, so a re-created view reuses the same item objects;
     * onViewCreated looks items up here, and this is the same view that onCreateView returned.
     */
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The choice between the low-end and the full layout is made only on the first inflation
        // and is cached after that.
        if (null == rootView) {
            if (ClientTypeUtil.GetInstance().IsLowEndDevice()) {
                Log.i("ControllerFragment","tc device tc_fragment_controller");
                rootView = inflater.inflate(R.layout.tc_fragment_controller, container, false);
            }else{
                rootView = inflater.inflate(R.layout.fragment_controller, container, false);
            }

        }
        // A View can have only one parent; a cached rootView may still sit in the container of the
        // previous view, and returning it without detaching it would make the later addView throw
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * The keys are the three resolution items, and the click handlers read only the keys, to clear
     * every item before one is selected; put replaces by key, so refilling after re-creation keeps
     * three entries.
     */
    Map<View, Boolean> itemViewStates = new HashMap<>();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so that no stale item keys survive until onViewCreated registers
        // the items again.
        itemViewStates.clear();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        final ItemView delayView = rootView.findViewById(R.id.item_view_internet_delay);
        // A stored 1 means on; any other value, including a missing one, shows the item as off.
        boolean opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_SHOW_DELAY) == 1;
        delayView.setItemSelected(opend);
        if (opend) {
            // The icon is paired with the state here and again in the click handler, so the
            // selected and normal drawables must stay in step in both places.
            delayView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.center_network_selected), null, null, null);
        } else {
            delayView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.center_network_normal), null, null, null);
        }

        // Each tap flips the current selection, swaps the icon to match, and persists 1 or 0, so
        // the stored value always follows what is shown.
        delayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !delayView.isItemSelected(); // 点击改变选中的状态;
                delayView.setItemSelected(selected);
                if (selected) {
                    Drawable selectDraw = getResources().getDrawable(R.drawable.center_network_selected);
                    delayView.setCompoundDrawablesWithIntrinsicBounds(selectDraw, null, null, null);
                } else {
                    Drawable normalDraw = getResources().getDrawable(R.drawable.center_network_normal);
                    delayView.setCompoundDrawablesWithIntrinsicBounds(normalDraw, null, null, null);

                }
                HDPSettings.set(activity,
                        HDPSettings.Sym.USER_SETTING_SHOW_DELAY, selected == true ? 1 : 0);
            }
        });

        // The FPS toggle follows the same load, icon and persist pattern as the delay toggle,
        // under its own setting key.
        final ItemView fps_view = (ItemView) rootView.findViewById(R.id.item_view_fps);
        opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_FPS_VIEW) == 1;
        fps_view.setItemSelected(opend);
        if (opend) {
            fps_view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.center_fps_selected), null, null, null);
        } else {
            fps_view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.center_fps_normal), null, null, null);
        }

        fps_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !fps_view.isItemSelected(); // 点击改变选中的状态;
                fps_view.setItemSelected(selected);
                if (selected) {
                    Drawable selectDraw = getResources().getDrawable(R.drawable.center_fps_selected);
                    fps_view.setCompoundDrawablesWithIntrinsicBounds(selectDraw, null, null, null);
                } else {
                    Drawable normalDraw = getResources().getDrawable(R.drawable.center_fps_normal);
                    fps_view.setCompoundDrawablesWithIntrinsicBounds(normalDraw, null, null, null);
                }
                HDPSettings.set(activity,
                        HDPSettings.Sym.USER_SETTING_FPS_VIEW, selected == true ? 1 : 0);
            }
        });

        // These items are only looked up when the device is not low-end, that is only when the
        // full layout was inflated in onCreateView.
        if (false == ClientTypeUtil.GetInstance().IsLowEndDevice()) {
            final ItemView item_background = (ItemView) rootView.findViewById(R.id.item_background_run);
            opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN) == 1;
            item_background.setItemSelected(opend);
            // Unlike the delay and FPS toggles, this one and the toggles after it change only the
            // selected state and the stored value, with no icon swap.
            item_background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !item_background.isItemSelected(); // 点击改变选中的状态;
                    item_background.setItemSelected(selected);
                    HDPSettings.set(activity,
                            HDPSettings.Sym.USER_SETTING_ENABLE_BG_RUN, selected == true ? 1 : 0);
                }
            });

            HwSlider slideCursor = rootView.findViewById(R.id.slide_cursor_speed);
            // Only the initial slider position is loaded here; no listener is attached in this
            // method.
            int progress = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_CURSOR_A);
            slideCursor.setSliderProgress(progress);

            final ItemView lock_landscape = (ItemView) rootView.findViewById(R.id.item_lock_landscape);
            // This lock value is the same setting DisplayUtil.getRealResolutionInfo reads to swap
            // width and height so the result is landscape.
            opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE) == 1;
            lock_landscape.setItemSelected(opend);
            lock_landscape.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !lock_landscape.isItemSelected(); // 点击改变选中的状态;
                    lock_landscape.setItemSelected(selected);
                    HDPSettings.set(activity,
                            HDPSettings.Sym.USER_SETTING_ENABLE_LANDSCAPE, selected == true ? 1 : 0);
                }
            });

            final ItemView turn_off_screen = (ItemView) rootView.findViewById(R.id.item_turn_off_screen);
            opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_AUTOLOCK) == 1;
            turn_off_screen.setItemSelected(opend);
            turn_off_screen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !turn_off_screen.isItemSelected(); // 点击改变选中的状态;
                    turn_off_screen.setItemSelected(selected);
                    HDPSettings.set(activity,
                            HDPSettings.Sym.USER_SETTING_AUTOLOCK, selected == true ? 1 : 0);
                }
            });

            final ItemView server_gesture = (ItemView) rootView.findViewById(R.id.item_server_gesture);
            opend = HDPSettings.get(activity, HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE) == 1;
            server_gesture.setItemSelected(opend);
            server_gesture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean selected = !server_gesture.isItemSelected(); // 点击改变选中的状态;
                    server_gesture.setItemSelected(selected);
                    HDPSettings.set(activity,
                            HDPSettings.Sym.USER_SETTING_ENABLE_SERVER_GESTURE, selected == true ? 1 : 0);
                }
            });


            // The expandable title shows the text of the chosen resolution item, and the three
            // items below act as one single-choice group.
            final ExpandableView expandableView = (ExpandableView) rootView.findViewById(R.id.ex_expandableView);
            final ItemView screen_ratio1 = (ItemView) rootView.findViewById(R.id.item_view_screen_ratio1);
            final ItemView screen_ratio2 = (ItemView) rootView.findViewById(R.id.item_view_screen_ratio2);
            final ItemView screen_ratio3 = (ItemView) rootView.findViewById(R.id.item_view_screen_ratio3);
            int defaultRatio = 0;
            // PC mode and normal mode keep separate stored indexes, so the key is chosen by the
            // mode at load time.
            if (PcModeUtils.isInPCMode(activity)) {
                defaultRatio = HDPSettings.get(activity,
                        HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE);
            } else {
                defaultRatio = HDPSettings.get(activity,
                        HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE);
            }
            // The item text is split on newlines and the title shows the part after the first
            // newline; only the first item falls back to its whole text when there is no newline.
            // A stored value other than 0, 1 or 2 leaves every item unselected and the title
            // unchanged.
            if (defaultRatio == 0) {
                screen_ratio1.setItemSelected(true);
                String[]  text1 = screen_ratio1.getText().toString().split("\n");
                if (text1.length > 1)
                    expandableView.getTitleView().setText(text1[1]);
                else
                    expandableView.getTitleView().setText(text1[0]);
            }else if (defaultRatio == 1) {
                screen_ratio2.setItemSelected(true);
                String[]  text2 = screen_ratio2.getText().toString().split("\n");
                expandableView.getTitleView().setText(text2[1]);
            }else if (defaultRatio == 2){
                screen_ratio3.setItemSelected(true);
                String[]  text3 = screen_ratio3.getText().toString().split("\n");
                expandableView.getTitleView().setText(text3[1]);
            }

            // Registers the group members; the handlers below iterate these keys to deselect all
            // three before marking the tapped one.
            itemViewStates.put(screen_ratio1, screen_ratio1.isItemSelected());
            itemViewStates.put(screen_ratio2, screen_ratio1.isItemSelected());
            itemViewStates.put(screen_ratio3, screen_ratio1.isItemSelected());

            // Deselects every registered item, then selects this one and stores index 0; the mode
            // is checked at click time, so the write goes to whichever key matches the current
            // mode.
            screen_ratio1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Iterator it = itemViewStates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        ((ItemView) entry.getKey()).setItemSelected(false);
                    }
                    screen_ratio1.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(activity)) {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 0);
                    } else {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 0);
                    }
                    String[]  text1 = screen_ratio1.getText().toString().split("\n");
                    if (text1.length > 1)
                        expandableView.getTitleView().setText(text1[1]);
                    else
                        expandableView.getTitleView().setText(text1[0]);
                }
            });

            // Same flow as the first item, storing index 1 and titling with the second line of
            // this item's text.
            screen_ratio2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Iterator it = itemViewStates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        ((ItemView) entry.getKey()).setItemSelected(false);
                    }
                    screen_ratio2.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(activity)) {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 1);
                    } else {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 1);
                    }
                    String[]  text2 = screen_ratio2.getText().toString().split("\n");
                    expandableView.getTitleView().setText(text2[1]);
                }
            });

            // Same flow again, storing index 2 for the third item.
            screen_ratio3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Iterator it = itemViewStates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();
                        ((ItemView) entry.getKey()).setItemSelected(false);
                    }
                    screen_ratio3.setItemSelected(true);
                    if (PcModeUtils.isInPCMode(activity)) {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_PCMODE_TYPE, 2);
                    } else {
                        HDPSettings.set(activity,
                                HDPSettings.Sym.USER_SETTING_RESOLUTON_TYPE, 2);
                    }
                    String[]  text3 = screen_ratio3.getText().toString().split("\n");
                    expandableView.getTitleView().setText(text3[1]);
                }
            });
        }

    }
}
