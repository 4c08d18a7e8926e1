/*
 * Lists desktops by name and reports a tapped desktop's sid to the hosting activity. On each
 * resume the list is rebuilt from the response LibHDP last stored. The vms list and the adapter
 * are filled in the same order, so a clicked position indexes both.
 */
package com.huawei.ahdp.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.huawei.ahdp.BaseAppCompatActivity;
import com.huawei.ahdp.service.LibHDP;
import com.huawei.ahdp.wi.cs.GetVMListRsp;
import com.huawei.ahdp.wi.cs.VmModel;

import java.util.ArrayList;
import java.util.List;

/**
 * "My desktop" tab of the control center: the desktops of the last list UpdateVmList fetched.
 * Choosing one hands its sid to the session window, which asks whether to switch to it.
 */
public class MyDeskFragment extends Fragment {
    /**
     * Kept parallel to the adapter's names: entry i is the desktop shown in row i.
     */
    private final List<VmModel> vms = new ArrayList<>();

    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(requireContext());
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            BaseAppCompatActivity activity = (BaseAppCompatActivity) requireActivity();
            // onSessionMessage gets the sid before onSessionReady is called; the hosting activity
            // must be a BaseAppCompatActivity or the cast throws.
            activity.onSessionMessage(vms.get(position).getSid());
            activity.onSessionReady();
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both are cleared together so positions stay aligned; with no stored response, or one
        // without desktops, the list stays empty.
        vms.clear();
        adapter.clear();
        GetVMListRsp rsp = LibHDP.getVmListRsp();
        if (rsp != null && rsp.getVms() != null) {
            for (VmModel vm : rsp.getVms()) {
                vms.add(vm);
                adapter.add(vm.getName());
            }
        }
    }
}
