/*
 * Shows the user's apps as a flat list or, when any app carries a category, as an expandable list
 * of groups, with a search box that filters both. showAllApps takes the data: it stores appList,
 * builds the flat adapter and, for categorized apps, groups them through groupAppsByCategory into
 * the parallel groups and groupChildren lists. SearchTextWatcher filters on each keystroke into
 * filteredAppList and, in grouped mode, through filterAllApps and buildFilteredGroups into
 * filteredGroups, then expands matching groups. Clicks go to the host's AllAppListener. Adapters
 * are built only after onCreateView has set context.
 */
package com.huawei.ahdp.impl.wi.cs;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.huawei.ahdp.R;
import com.huawei.ahdp.impl.utils.AppExpandListAdapter;
import com.huawei.ahdp.utils.Log;
import com.huawei.ahdp.utils.pinyin.ChineseToPinYin;
import com.huawei.ahdp.wi.cs.AppModel;

import app.outline.text.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class AllAppFragment extends Fragment implements AllAppListAdapter.AllAppListListener, AppExpandListAdapter.AllAppExpandListListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    /**
     * Flat-list adapter, created by showAllApps; while it is null, updateFilteredApps does nothing
     * and refreshAllApps falls back to showAllApps.
     */
    AllAppListAdapter allAppListAdapter;
    /**
     * List from the last showAllApps call that held a categorized app; it is assigned nowhere
     * else, so once non-null it keeps the search in grouped mode even for later lists without
     * categories.
     */
    ArrayList<AppModel> allApps;
    /**
     * Result of filterAllApps, rebuilt on each search keystroke in grouped mode.
     */
    List<AppModel> filteredAllApps;
    AppExpandListAdapter expandListAdapter;
    private PinnedHeaderExpandableListView expandableList;
    /**
     * Shorter side, in pixels, of the visible window frame measured in onCreateView; every ratio
     * below is a fraction of it.
     */
    private int screenSize;
    private float dividerRatio;
    private float listPaddingRatio;
    private float allAppPaddingRatio;
    private float searchLayoutPaddingRatio;
    private float searchIconSizeRatio;
    private float searchEditHeightRatio;
    private float searchEditTextSizeRatio;
    private float internalViewHeightRatio;
    private float searchUnderlineHeightRatio;
    /**
     * Parallel to groupChildren: entry i names the group whose apps sit at index i there.
     * showAllApps clears and refills both lists rather than replacing them.
     */
    private ArrayList<Group> groups;
    private ArrayList<List<AppModel>> groupChildren;
    /**
     * The list from the last showAllApps call, kept even when no adapter could be built yet.
     */
    ArrayList<AppModel> appList;
    /**
     * Apps from appList that match the latest search text; null until the first text change, and
     * the list that click positions are resolved against.
     */
    ArrayList<AppModel> filteredAppList;
    /**
     * Search-time counterparts of groups and groupChildren, kept index-aligned by
     * buildFilteredGroups.
     */
    ArrayList<Group> filteredGroups;
    ArrayList<List<AppModel>> filteredGroupChildren;
    String searchText;
    private TextView noAppText;
    private View rootView;
    /**
     * Requested visibility of the no-app text while rootView does not exist yet; onCreateView
     * applies it.
     */
    private boolean noAppTextVisible;
    private Context context;
    private ListView listView;
    private AllAppListener listener;
    private LinearLayout allAppLayout;
    private RelativeLayout searchLayout;
    private ImageView searchIcon;
    private EditText searchEdit;
    private View internalView;
    private View searchUnderline;

    public AllAppFragment() {
        super();
        new ArrayList<>();
        this.appList = null;
        this.filteredAppList = null;
        this.searchText = null;
        this.noAppText = null;
        this.rootView = null;
        this.noAppTextVisible = false;
        this.context = null;
        this.listView = null;
        this.listener = null;
        this.dividerRatio = 0f;
        this.listPaddingRatio = 0f;
        this.allAppLayout = null;
        this.allAppPaddingRatio = 0f;
        this.searchLayout = null;
        this.searchLayoutPaddingRatio = 0f;
        this.searchIcon = null;
        this.searchIconSizeRatio = 0f;
        this.searchEdit = null;
        this.searchEditHeightRatio = 0f;
        this.searchEditTextSizeRatio = 0f;
        this.internalView = null;
        this.internalViewHeightRatio = 0f;
        this.searchUnderline = null;
        this.searchUnderlineHeightRatio = 0f;
        this.expandableList = null;
        this.expandListAdapter = null;
        this.allApps = null;
        this.groups = new ArrayList<Group>();
        this.groupChildren = new ArrayList<List<AppModel>>();
        this.filteredAllApps = null;
        this.filteredGroups = new ArrayList<Group>();
        this.filteredGroupChildren = new ArrayList<List<AppModel>>();
        // Each ratio times screenSize, rounded, gives a pixel size in onCreateView; on a
        // 1080-pixel short side, 0.0167 gives an 18-pixel divider and 0.067 a 72-pixel padding.
        this.dividerRatio = 0.0167f;
        this.listPaddingRatio = 0.025f;
        this.allAppPaddingRatio = 0.067f;
        this.searchLayoutPaddingRatio = 0.0167f;
        this.searchIconSizeRatio = 0.04f;
        this.searchEditHeightRatio = 0.04f;
        this.searchEditTextSizeRatio = 0.033f;
        this.internalViewHeightRatio = 0.033f;
        this.searchUnderlineHeightRatio = 0.0167f;
    }

    /**
     * Expands groups of the filtered expandable list that hold an app matching the search. It
     * reads filteredGroups and filteredGroupChildren by the same index, so both must come from the
     * same buildFilteredGroups run; null text or missing lists make it return at once.
     */
    static void expandMatchingGroups(AllAppFragment allAppFragment, String searchText) {
        if(searchText == null || allAppFragment.filteredGroups == null || allAppFragment.expandableList == null) {
            return;
        }

        int groupIndex = 0;
        // An empty search collapses every group first, so clearing the box folds the list back up.
        if(searchText.equals("")) {
            int i;
            for(i = 0; i < allAppFragment.expandableList.getCount(); ++i) {
                allAppFragment.expandableList.collapseGroup(i);
            }
        }

        while(groupIndex < allAppFragment.filteredGroups.size()) {
            // A group is skipped when the search matches both its name and the pinyin of its name;
            // every other non-null group has its apps checked.
            if((allAppFragment.filteredGroups.get(groupIndex) != null) && (!ChineseToPinYin.cnMatch(searchText, ChineseToPinYin.cn2Spell(allAppFragment.filteredGroups.get(groupIndex).getName())) || !ChineseToPinYin.cnMatch(searchText, allAppFragment.filteredGroups.get(groupIndex).getName()))) {
                // A group is expanded when an app in it matches on pinyin or name.
                Iterator<AppModel> iterator = allAppFragment.filteredGroupChildren.get(groupIndex).iterator();
                while(iterator.hasNext()) {
                    AppModel model = iterator.next();
                    if(!ChineseToPinYin.cnMatch(searchText, model.getHanYuPinYin())) {
                        if(!ChineseToPinYin.cnMatch(searchText, model.getName())) {
                            continue;
                        }
                    }

                    allAppFragment.expandableList.expandGroup(groupIndex);
                }
            }

            ++groupIndex;
        }
    }

    /**
     * Fills filteredAllApps from allApps using searchText, which the caller must set first. A
     * categorized app matches on its pinyin, its name, its category's pinyin or its category name,
     * so searching a category name keeps all of that category's apps; an app without a category
     * matches only on pinyin or name.
     */
    static void filterAllApps(AllAppFragment allAppFragment) {
        allAppFragment.filteredAllApps = new ArrayList<AppModel>();
        for(AppModel model: allAppFragment.allApps) {
            if(model.getAppCgyName() != null) {
                if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, model.getHanYuPinYin())) {
                    if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, model.getName())) {
                        if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, ChineseToPinYin.cn2Spell(model.getAppCgyName()))) {
                            if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, model.getAppCgyName())) {
                                continue;
                            }
                        }
                    }
                }

                allAppFragment.filteredAllApps.add(model);
                continue;
            }

            if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, model.getHanYuPinYin())) {
                if(!ChineseToPinYin.cnMatch(allAppFragment.searchText, model.getName())) {
                    continue;
                }
            }

            allAppFragment.filteredAllApps.add(model);
        }
    }

    /**
     * Turns the map from groupAppsByCategory into filteredGroups and filteredGroupChildren,
     * clearing both first. The default group, if present, goes first and the other entries follow
     * in the map's insertion order. The map itself is changed: its default-group entry is removed.
     */
    static void buildFilteredGroups(AllAppFragment allAppFragment, LinkedHashMap groupAppsByCategory) {
        String groupName = null;
        if(allAppFragment.filteredGroups != null) {
            allAppFragment.filteredGroups.clear();
        }

        if(allAppFragment.filteredGroupChildren != null) {
            allAppFragment.filteredGroupChildren.clear();
        }

        Iterator keyIterator = groupAppsByCategory.keySet().iterator();
        while(true) {
            if(!keyIterator.hasNext()) {
                break;
            }

            Object key = keyIterator.next();
            // Only the default-group key is taken in this pass, compared against the string
            // resource.
            if(((String)key).equals(allAppFragment.getString(R.string.default_group))) {
                Group group = new Group();
                group.setName(((String)key));
                allAppFragment.filteredGroups.add(group);
                allAppFragment.filteredGroupChildren.add(((List)groupAppsByCategory.get(((String)key))));
            }
        }

        // Removing the default key here keeps the next loop from adding that group a second time.
        groupAppsByCategory.remove(allAppFragment.getString(R.string.default_group));
        Iterator categoryIterator = groupAppsByCategory.keySet().iterator();
        while(true) {
            if(!categoryIterator.hasNext()) {
                break;
            }

            Object key = categoryIterator.next();
            // Keys are "category|groupId"; the group is shown under the category part
            int separatorIndex = ((String)key).indexOf("|");
            if(separatorIndex >= 0) {
                // Example: key Office|12 gives the group name Office; two keys with the same
                // category but different group ids give two groups with the same name.
                groupName = ((String)key).substring(0, separatorIndex);
            }

            Group group = new Group();
            group.setName(groupName);
            allAppFragment.filteredGroups.add(group);
            allAppFragment.filteredGroupChildren.add(((List)groupAppsByCategory.get(((String)key))));
        }
    }

    /**
     * Groups apps by category and group id, keeping first-seen order, and returns null for a null
     * list. For A (Office, 1), B (no category) and C (Office, 1) the result is Office|1 with [A,
     * C] and the default-group key with [B]. Apps without a category share one list under the
     * default-group string; putting it again for later such apps keeps its first position, as a
     * LinkedHashMap keeps insertion order when a key is re-inserted.
     */
    final LinkedHashMap<String, List<AppModel>> groupAppsByCategory(List<AppModel> apps) {
        LinkedHashMap groupMap = new LinkedHashMap();
        if(apps == null) {
            return null;
        }

        ArrayList defaultGroupApps = new ArrayList();
        int i;
        for(i = 0; i < apps.size(); ++i) {
            AppModel model = apps.get(i);
            // A null group id shows up as the text null through string concatenation, e.g.
            // Office|null.
            String key = model.getAppCgyName() + "|" + model.getAppGroupId();
            if(model.getAppCgyName() != null) {
                if(groupMap.containsKey(key)) {
                    ((List)groupMap.get(key)).add(model);
                }
                else {
                    ArrayList categoryApps = new ArrayList();
                    categoryApps.add(model);
                    groupMap.put(key, categoryApps);
                }
            }
            else {
                defaultGroupApps.add(model);
                groupMap.put(this.getString(R.string.default_group), defaultGroupApps);
            }
        }

        return groupMap;
    }

    /**
     * With a view the change is applied at once and noAppTextVisible is left as it is; without one
     * only the flag is recorded for onCreateView.
     */
    public void hideNoAppText() {
        if(this.rootView != null) {
            this.noAppText = this.rootView.findViewById(R.id.noapp_text);
            if(this.noAppText != null) {
                this.noAppText.setVisibility(View.INVISIBLE);
            }
        }
        else {
            this.noAppTextVisible = false;
        }
    }

    /**
     * Same rule as hideNoAppText: applied directly when a view exists, only remembered in the flag
     * otherwise.
     */
    public void showNoAppText() {
        if(this.rootView != null) {
            this.noAppText = this.rootView.findViewById(R.id.noapp_text);
            if(this.noAppText != null) {
                this.noAppText.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.noAppTextVisible = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the no-app text state requested before the view existed is
        // applied right after.
        this.rootView = inflater.inflate(R.layout.fragment_item3, null);
        if(this.noAppTextVisible) {
            this.showNoAppText();
        }
        else {
            this.hideNoAppText();
        }

        this.context = this.rootView.getContext();
        this.listView = this.rootView.findViewById(R.id.allApplist);
        this.allAppLayout = this.rootView.findViewById(R.id.allAppLayout);
        this.searchLayout = this.rootView.findViewById(R.id.searchLayout);
        this.searchIcon = this.rootView.findViewById(R.id.searchIcon);
        this.searchEdit = this.rootView.findViewById(R.id.serchEdit);
        this.internalView = this.rootView.findViewById(R.id.internalView);
        this.searchUnderline = this.rootView.findViewById(R.id.searchunderline);
        this.expandableList = this.rootView.findViewById(R.id.expandablelist);
        Rect frame = new Rect();
        this.requireActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Sizes follow the short edge in either orientation; e.g. a 1080 by 2000 frame gives 1080.
        this.screenSize = frame.width() > frame.height() ? frame.height() : frame.width();
        int size;
        if(this.allAppLayout != null) {
            // Adding 0.5 before the int cast rounds to nearest: 1080 * 0.067 = 72.36, plus 0.5 is
            // 72.86, cast to 72.
            size = (int)((((float)this.screenSize)) * this.allAppPaddingRatio + 0.5f);
            this.allAppLayout.setPadding(size, size, size, size);
        }

        if(this.searchLayout != null) {
            size = (int)((((float)this.screenSize)) * this.searchLayoutPaddingRatio + 0.5f);
            this.searchLayout.setPadding(size, size, size, size);
        }

        if(this.searchIcon != null) {
            size = (int)((((float)this.screenSize)) * this.searchIconSizeRatio + 0.5f);
            ViewGroup.LayoutParams iconParams = this.searchIcon.getLayoutParams();
            iconParams.height = size;
            iconParams.width = size;
            this.searchIcon.setLayoutParams(iconParams);
        }

        int height;
        if(this.searchEdit != null) {
            height = (int)((((float)this.screenSize)) * this.searchEditHeightRatio + 0.5f);
            // Example: 1080 * 0.033 = 35.64, plus 0.5 is 36.14, so the text is 36 pixels.
            int textSize = (int)((((float)this.screenSize)) * this.searchEditTextSizeRatio + 0.5f);
            ViewGroup.LayoutParams editParams = this.searchEdit.getLayoutParams();
            editParams.height = height;
            this.searchEdit.setLayoutParams(editParams);
            // The text size is the computed pixel count, not sp.
            this.searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float)textSize));
            this.searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // From here on, each change to the search text reruns the filtering in
            // SearchTextWatcher.
            this.searchEdit.addTextChangedListener(new SearchTextWatcher(this));
        }

        if(this.internalView != null) {
            height = (int)((((float)this.screenSize)) * this.internalViewHeightRatio + 0.5f);
            ViewGroup.LayoutParams internalParams = this.internalView.getLayoutParams();
            internalParams.height = height;
            this.internalView.setLayoutParams(internalParams);
        }

        if(this.searchUnderline != null) {
            height = (int)((((float)this.screenSize)) * this.searchUnderlineHeightRatio + 0.5f);
            ViewGroup.LayoutParams underlineParams = this.searchUnderline.getLayoutParams();
            underlineParams.height = height;
            this.searchUnderline.setLayoutParams(underlineParams);
        }

        if(this.listView != null) {
            int dividerHeight = (int)((((float)this.screenSize)) * this.dividerRatio + 0.5f);
            int bottomPadding = (int)((((float)this.screenSize)) * this.listPaddingRatio + 0.5f);
            ViewGroup.LayoutParams listParams = this.listView.getLayoutParams();
            // Only bottom padding is set, 27 pixels for a 1080-pixel short side, next to an
            // 18-pixel divider.
            this.listView.setPadding(0, 0, 0, bottomPadding);
            this.listView.setLayoutParams(listParams);
            this.listView.setDividerHeight(dividerHeight);
        }

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override  // android.widget.AdapterView$OnItemClickListener
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(AllAppFragment.this.listener != null) {
                    // Positions are resolved against filteredAppList; while it is null, before any
                    // text change, or shorter than the position, the listener gets a null model.
                    if((AllAppFragment.this.filteredAppList == null) || AllAppFragment.this.filteredAppList.size() <= position) {
                        AllAppFragment.this.listener.onAppClick(position, null);
                        return;
                    }

                    AllAppFragment.this.listener.onAppClick(position, AllAppFragment.this.filteredAppList.get(position));
                }
            }
        });
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Expandable-list rows carry their model, which is passed straight on; favorite clicks from
     * either list reach the host as long clicks.
     */
    @Override // com.huawei.ahdp.impl.utils.AppExpandListAdapter$AllAppExpandListListener
    public void onFavoriteClick(View view, int position, AppModel model) {
        if(this.listener != null) {
            this.listener.onAppLongClick(view, position, model);
        }
    }

    @Override // com.huawei.ahdp.impl.wi.cs.AllAppListAdapter$AllAppListListener
    public void onFavoriteClick(View view, int position) {
        if(this.listener != null) {
            if((this.filteredAppList == null) || this.filteredAppList.size() <= position) {
                this.listener.onAppLongClick(view, position, null);
                return;
            }

            this.listener.onAppLongClick(view, position, this.filteredAppList.get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search box is emptied each time the fragment resumes.
        if(this.searchEdit != null) {
            this.searchEdit.setText("");
            this.searchEdit.clearFocus();
        }

        // With no search result, null or empty, the full appList is shown; otherwise the last
        // filtered apps are shown again, and updateFilteredApps then sets that same list on the
        // adapter showAllApps just created.
        if((this.filteredAppList == null) || this.filteredAppList.size() == 0) {
            this.showAllApps(this.appList);
            this.updateFilteredApps(this.appList);
            return;
        }

        this.showAllApps(this.filteredAppList);
        this.updateFilteredApps(this.filteredAppList);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // Bounds are checked against groupChildren, the groups built by showAllApps; an
        // out-of-range or null child is ignored, and position 0 is reported for every child.
        if((groupPosition < this.groupChildren.size()) && (childPosition < this.groupChildren.get(groupPosition).size())) {
            AppModel model = this.groupChildren.get(groupPosition).get(childPosition);
            if(model == null) {
                return false;
            }

            if(this.listener != null) {
                this.listener.onAppClick(0, model);
            }
        }

        // Returning false leaves the click unconsumed.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
        // Returning false lets the list expand or collapse the group as usual.
        return false;
    }

    public void showAllApps(ArrayList<AppModel> listCgy) {
        if(listCgy == null) {
            return;
        }

        Log.i("AllAppFragment", StringHelper.newBuilder("Begin set all app, applist size: ").append(listCgy.size()).toString());
        // appList is stored even while context is null, so data given before onCreateView is kept
        // for onResume and restoreView, but no adapter is built until the view exists.
        this.appList = listCgy;
        if(this.context == null) {
            return;
        }

        // Each call replaces the flat adapter, and the flat list is shown by default.
        this.allAppListAdapter = new AllAppListAdapter(this.context, listCgy);
        this.allAppListAdapter.setListener(this);
        this.allAppListAdapter.setScreenWidth(this.screenSize);
        this.listView.setAdapter(this.allAppListAdapter);
        this.allAppListAdapter.notifyDataSetChanged();
        this.listView.setVisibility(View.VISIBLE);
        if(this.expandableList != null) {
            this.expandableList.setVisibility(View.INVISIBLE);
        }

        // A single app with a category switches the whole display to grouped mode; without one the
        // flat list stays.
        Iterator<AppModel> appIterator = listCgy.iterator();
        boolean hasCategory;
        while(true) {
            if(!appIterator.hasNext()) {
                hasCategory = false;
                break;
            }
            else {
                if(appIterator.next().getAppCgyName() != null) {
                    hasCategory = true;
                    break;
                }
                continue;
            }
        }

        if(!hasCategory) {
            return;
        }

        this.listView.setVisibility(View.INVISIBLE);
        // The only place allApps is set, which is what enables grouped filtering in
        // SearchTextWatcher.
        this.allApps = listCgy;
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getWidth();
        LinkedHashMap<String, List<AppModel>> groupMap = this.groupAppsByCategory(this.allApps);
        if(groupMap != null) {
            if(this.groups != null) {
                this.groups.clear();
            }

            if(this.groupChildren != null) {
                this.groupChildren.clear();
            }

            // Same ordering as buildFilteredGroups: the default group first, then categories in
            // first-seen order. The new adapter below receives these same list objects.
            Iterator<String> keyIterator = groupMap.keySet().iterator();
            while(true) {
                if(!keyIterator.hasNext()) {
                    break;
                }

                String key = keyIterator.next();
                if(key.equals(this.getString(R.string.default_group))) {
                    Group group = new Group();
                    group.setName(key);
                    this.groups.add(group);
                    this.groupChildren.add(groupMap.get(key));
                }
            }

            groupMap.remove(this.getString(R.string.default_group));
            String groupName = null;
            Iterator<String> categoryIterator = groupMap.keySet().iterator();
            while(true) {
                if(!categoryIterator.hasNext()) {
                    break;
                }

                String key = categoryIterator.next();
                // Keys are "category|groupId"; the group is shown under the category part
                int separatorIndex = key.indexOf("|");
                if(separatorIndex >= 0) {
                    groupName = key.substring(0, separatorIndex);
                }

                Group group = new Group();
                group.setName(groupName);
                this.groups.add(group);
                this.groupChildren.add(groupMap.get(key));
            }
        }

        this.expandListAdapter = new AppExpandListAdapter(this.context, this.groups, this.groupChildren);
        this.expandListAdapter.setListener(this);
        this.expandListAdapter.setParentWidth(this.screenSize);
        this.expandableList.setAdapter(this.expandListAdapter);
        this.expandListAdapter.notifyDataSetChanged();
        this.expandableList.setOnChildClickListener(this);
        this.expandableList.setOnGroupClickListener(this);
        this.expandableList.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the rows with the icons that arrived since the list was shown. Before the list
     * exists, the apps are only kept, as showAllApps does.
     */
    public void refreshAllApps(ArrayList<AppModel> apps) {
        if(this.allAppListAdapter == null) {
            this.showAllApps(apps);
            return;
        }

        // The apps argument is not used on this path; the adapters are only told to redraw.
        this.allAppListAdapter.notifyDataSetChanged();
        if(this.expandListAdapter != null) {
            this.expandListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Before the flat adapter exists this builds the lists from appList; afterwards it only
     * redraws them.
     */
    public void updateView() {
        this.refreshAllApps(this.appList);
    }

    /**
     * Shows the full list again, as built from the apps last given.
     */
    public void restoreView() {
        this.showAllApps(this.appList);
    }

    public void updateFilteredApps(ArrayList<AppModel> cgyList) {
        if(cgyList == null) {
            return;
        }

        // A null list or a missing adapter leaves the display unchanged; after the swap the
        // adapter is set on listView again.
        if(this.allAppListAdapter == null) {
            return;
        }

        this.allAppListAdapter.setAppList(cgyList);
        this.listView.setAdapter(this.allAppListAdapter);
        this.allAppListAdapter.notifyDataSetChanged();
    }

    public void setAllAppListener(AllAppListener listener) {
        this.listener = listener;
    }

    public interface AllAppListener {
        void onAppClick(int position, AppModel model);

        boolean onAppLongClick(View view, int position, AppModel model);
    }

    /**
     * Runs the whole search on each text change; the before and after callbacks do nothing.
     */
    static class SearchTextWatcher implements TextWatcher {
        final AllAppFragment fragment;

        SearchTextWatcher(AllAppFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            this.fragment.searchText = text.toString();
            // filteredAppList is reset to a new empty list before the null check, so with no
            // appList a search leaves it empty and clicks get null models.
            this.fragment.filteredAppList = new ArrayList();
            if(this.fragment.appList == null) {
                return;
            }

            Iterator<AppModel> iterator = this.fragment.appList.iterator();
            while(true) {
                if(!iterator.hasNext()) {
                    break;
                }

                AppModel model = iterator.next();
                // Flat-list matching uses only the app's pinyin and name, not its category.
                if(!ChineseToPinYin.cnMatch(this.fragment.searchText, model.getHanYuPinYin())) {
                    if(!ChineseToPinYin.cnMatch(this.fragment.searchText, model.getName())) {
                        continue;
                    }
                }

                this.fragment.filteredAppList.add(model);
            }

            if(this.fragment.allAppListAdapter != null) {
                this.fragment.allAppListAdapter.setAppList(this.fragment.filteredAppList);
                this.fragment.allAppListAdapter.notifyDataSetChanged();
            }

            // Grouped filtering runs only once showAllApps has shown a categorized list.
            if(this.fragment.allApps == null) {
                return;
            }

            AllAppFragment.filterAllApps(this.fragment);
            // filterAllApps always sets a list and groupAppsByCategory returns null only for null
            // input, so in grouped mode the groups are rebuilt on every keystroke.
            LinkedHashMap groupMap = this.fragment.groupAppsByCategory(this.fragment.filteredAllApps);
            if(groupMap != null) {
                AllAppFragment.buildFilteredGroups(this.fragment, groupMap);
                if(this.fragment.expandListAdapter != null) {
                    this.fragment.expandListAdapter.setData(this.fragment.filteredGroups, this.fragment.filteredGroupChildren);
                    this.fragment.expandListAdapter.notifyDataSetChanged();
                }
            }

            // Expansion runs after setData, so group indexes match the filtered lists just handed
            // to the adapter.
            AllAppFragment.expandMatchingGroups(this.fragment, this.fragment.searchText);
        }
    }
}
