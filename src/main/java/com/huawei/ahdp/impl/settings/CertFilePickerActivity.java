/*
 * Browses the file system, starting at the external storage root. Each showDir call refills
 * entries and the shown names in the same order, so a clicked row's position finds its File.
 * Tapping a directory, or the ".." row, shows that directory; tapping a file returns its absolute
 * path and closes the screen.
 */
package com.huawei.ahdp.impl.settings;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File list of the device storage from which SslAuthActivity takes the client certificate. A
 * picked file is returned as its path in the extra "RESULT_FILE".
 */
public class CertFilePickerActivity extends ListActivity {
    public static final String RESULT_FILE = "RESULT_FILE";

    private final List<File> entries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDir(Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir) {
        entries.clear();
        List<String> names = new ArrayList<>();
        // The ".." row is offered only when the directory has a parent, and it is then always row
        // 0.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles gives null for an unreadable directory; then only the ".." row, if any, is
        // shown.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by File's natural order, which compares paths, so directories and files are
            // mixed together.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
        setTitle(dir.getPath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showDir(file);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE, file.getAbsolutePath()));
        finish();
    }
}
