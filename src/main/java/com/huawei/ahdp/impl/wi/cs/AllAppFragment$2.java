package com.huawei.ahdp.impl.wi.cs;

import android.text.Editable;
import android.text.TextWatcher;

import com.huawei.ahdp.utils.pinyin.ChineseToPinYin;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Filters both the flat list and the grouped list on every change of the search text.
 */
class AllAppFragment$2 implements TextWatcher {
    final AllAppFragment fragment;

    AllAppFragment$2(AllAppFragment fragment) {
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
        // A new list is made on each change, even when appList is null. Clicks then see an empty
        // filter and report a null model.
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
            // A flat-list app matches on pinyin or on its name. Category names are ignored here.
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

        // allApps is set only once a categorized list was shown. Without it there is no grouped
        // view to refresh.
        if(this.fragment.allApps == null) {
            return;
        }

        AllAppFragment.filterAllApps(this.fragment);
        // Grouping the filtered apps gives a fresh map on each change. buildFilteredGroups may
        // consume it.
        LinkedHashMap groupMap = this.fragment.groupAppsByCategory(this.fragment.filteredAllApps);
        if(groupMap != null) {
            AllAppFragment.buildFilteredGroups(this.fragment, groupMap);
            if(this.fragment.expandListAdapter != null) {
                this.fragment.expandListAdapter.setData(this.fragment.filteredGroups, this.fragment.filteredGroupChildren);
                this.fragment.expandListAdapter.notifyDataSetChanged();
            }
        }

        // Runs after the adapter has the new groups, so the group indices refer to the filtered
        // list.
        AllAppFragment.expandMatchingGroups(this.fragment, this.fragment.searchText);
    }
}
