package com.huawei.ahdp.impl.wi.cs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.huawei.ahdp.R;
import com.huawei.ahdp.wi.cs.AppModel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * "My apps" tab: a grid of the user's favourite apps. A tap starts the app, a long press removes
 * it from the favourites. The grid has 4 x 4 cells in portrait and 5 x 3 in landscape.
 */
public class MyAppFragment extends Fragment {
    /**
     * Implemented by the portal, which talks to the server.
     */
    public interface MyFavoriteListener {
        boolean onDeleteFavorite(AppModel app, int position);

        /**
         * Shows the all-apps tab.
         */
        void showDefaultTab();

        void onStartApp(AppModel app);
    }

    private final ArrayList<AppModel> favorites = new ArrayList<>();

    private MyFavoriteListener listener;

    private float shortSide;

    private float longSide;

    private int columns = 4;

    private int rows = 4;

    private int orientation;

    private GridView gridView;

    private TextView emptyText;

    private final BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return favorites.size();
        }

        @Override
        public Object getItem(int position) {
            return favorites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myapp_item, parent, false);
            }
            // Portrait cells are as tall as the long side allows for the rows, landscape cells as
            // the short side allows.
            view.getLayoutParams().height = (int) ((orientation == 2 ? shortSide : longSide) * 0.7f / rows);
            AppModel app = favorites.get(position);
            ImageView icon = view.findViewById(R.id.myapp_icon);
            if (app.getIcon() == null) {
                icon.setImageResource(R.drawable.tab_desktop);
            } else {
                icon.setImageBitmap(app.getIcon());
            }
            ((TextView) view.findViewById(R.id.myapp_name)).setText(app.getName());
            return view;
        }
    };

    public void setFavoriteListener(MyFavoriteListener listener) {
        this.listener = listener;
    }

    public void setScreenSize(float shortSide, float longSide) {
        this.shortSide = shortSide;
        this.longSide = longSide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item2, container, false);
        gridView = rootView.findViewById(R.id.myapp_grid);
        emptyText = rootView.findViewById(R.id.myapp_empty);
        gridView.setAdapter(gridAdapter);
        // With no favourite, the empty text leads to the all-apps tab, where favourites are made.
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.showDefaultTab();
                }
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onStartApp(favorites.get(position));
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener != null && listener.onDeleteFavorite(favorites.get(position), position);
            }
        });
        updateGrid(columns, rows, getResources().getConfiguration().orientation);
        return rootView;
    }

    public void updateGrid(int columns, int rows, int orientation) {
        this.columns = columns;
        this.rows = rows;
        this.orientation = orientation;
        if (gridView != null) {
            gridView.setNumColumns(columns);
        }
        refreshFavorites();
    }

    /**
     * Redraws the grid, or the empty text when there is no favourite. The portal may call from a
     * request thread, so the drawing is posted to the UI thread.
     */
    public void refreshFavorites() {
        if (gridView == null) {
            return;
        }
        gridView.post(new Runnable() {
            @Override
            public void run() {
                gridAdapter.notifyDataSetChanged();
                emptyText.setVisibility(favorites.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A null app (one the portal could not find) changes nothing.
     */
    public void onFavoriteAdded(AppModel app) {
        if (app == null) {
            return;
        }
        for (AppModel favorite : favorites) {
            if (TextUtils.equals(favorite.getAppId(), app.getAppId())) {
                return;
            }
        }
        favorites.add(app);
        refreshFavorites();
    }

    /**
     * When the server refused the change (success false), the grid is drawn again from the
     * favourites as they were.
     */
    public void onFavoriteRemoved(AppModel app, int position, boolean success) {
        if (success && app != null) {
            Iterator<AppModel> iterator = favorites.iterator();
            while (iterator.hasNext()) {
                if (TextUtils.equals(iterator.next().getAppId(), app.getAppId())) {
                    iterator.remove();
                }
            }
        }
        refreshFavorites();
    }

    public void updateView() {
        refreshFavorites();
    }

    public void restoreView() {
        refreshFavorites();
    }
}
