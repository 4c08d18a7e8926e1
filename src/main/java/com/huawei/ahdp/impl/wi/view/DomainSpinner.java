/*
 * Shows the chosen entry as its own text and, on a tap, opens a modal ListPopupWindow whose
 * DomainAdapter lists every other entry. A pick is mapped back to its index in the full list and
 * stored in both this view and the adapter. It is then reported to the listener and shown as text
 * before the popup closes. An arrow drawable, rebuilt in onVisibilityChanged, is animated through
 * its level as the popup opens and closes, unless hideArrow is set. setItems must run before a
 * tap, since onTouchEvent reads the adapter.
 */
package com.huawei.ahdp.impl.wi.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.huawei.ahdp.R;

import java.util.Arrays;
import java.util.List;

/**
 * 域选择下拉框
 */
public class DomainSpinner extends AppCompatTextView {
    @Nullable
    private ObjectAnimator arrowAnimator = null;
    boolean hideArrow;
    private Drawable arrowDrawable;
    private int textColor;
    private int arrowTint;
    private ListPopupWindow popupWindow;
    private DomainAdapter adapter;
    /**
     * Index in the full item list of the entry shown as text; setItems resets it to 0.
     */
    private int selectedPosition;
    @DrawableRes
    private int arrowResId;
    @DrawableRes
    private int leftDrawableResId;
    private OnSpinnerItemSelectedListener itemSelectedListener;

    public DomainSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DomainSpinner);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setClickable(true);

        // Attributes are read by index within the DomainSpinner styleable: 6 text color, 3
        // hideArrow, 0 arrow tint, 1 arrow drawable, 5 left drawable, 2 entries.
        textColor = attributes.getColor(6, Color.WHITE);
        setTextColor(textColor);

        popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(this::onPopupItemClick);
        popupWindow.setModal(true);
        // Runs on every dismissal, including a touch outside the modal popup, so the arrow turns
        // back down however the popup closes.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (!hideArrow) {
                    animateArrow(false);
                }
            }
        });

        hideArrow = attributes.getBoolean(3, false);
        int defaultTint = getResources().getColor(android.R.color.black);
        arrowTint = attributes.getColor(0, defaultTint);
        arrowResId = attributes.getResourceId(1, R.drawable.domain_spinner_arrow);
        leftDrawableResId = attributes.getResourceId(5, 0);

        // Entries given in XML fill the list at inflation; without them setItems must be called
        // from code.
        CharSequence[] entries = attributes.getTextArray(2);
        if (entries != null) {
            List<CharSequence> stringList = Arrays.asList(entries);
            setItems(stringList);
        }

        attributes.recycle();
    }

    final void animateArrow(boolean shouldRotateUp) {
        // The level runs between 0 and 10000, the full Drawable level range: upward when opening,
        // back to 0 when closing. arrowDrawable is only set once onVisibilityChanged has run.
        int start = shouldRotateUp ? 0 : 10000;
        int end = shouldRotateUp ? 10000 : 0;
        arrowAnimator = ObjectAnimator.ofInt(arrowDrawable, "level", new int[]{start, end});
        arrowAnimator.setInterpolator(new LinearOutSlowInInterpolator());
        arrowAnimator.start();
    }

    public <T> void setItems(@NonNull List<T> objects) {
        if (null != objects) {
            final DomainAdapter<T> adapter = new DomainAdapter<>(getContext(), objects);
            this.adapter = adapter;

            // getCount() is size - 1, so this holds whenever the list has at least one entry. The
            // new adapter's own selectedPosition also starts at 0, so both agree that the first
            // entry is shown as text and hidden from the list.
            if (adapter.getCount() >= 0) {
                selectedPosition = 0;
                popupWindow.setAdapter(adapter);
                String itemAtText = adapter.getItemAt(selectedPosition).toString();
                setText(itemAtText);
            }
        }
    }

    public void dismissPopup() {
        if (!hideArrow) {
            animateArrow(false);
        }
        popupWindow.dismiss();
    }

    public void onPopupItemClick(AdapterView parent, View view, int position, long id) {
        // 列表中不含当前选中项，需换算为原始下标
        if (position >= selectedPosition && position < adapter.getCount()) {
            // With items [A, B, C, D] and entry 1 selected, the popup shows A, C, D; a click on
            // row 1 becomes 2 (C), while row 0 stays 0.
            ++position;
        }

        // The listener gets the full-list index, after this view's selection is stored but before
        // the adapter is updated.
        this.selectedPosition = position;
        if (this.itemSelectedListener != null) {
            this.itemSelectedListener.onItemSelected(this, view, position, id);
        }

        // The adapter hides the newly chosen entry from the next popup.
        adapter.selectedPosition = position;
        String itemAtText = adapter.getItemAt(position).toString();
        this.setText(itemAtText);
        dismissPopup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up of an enabled view toggles the popup. With one item getCount() is 0,
        // so a tap takes the closing branch instead of opening.
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            if (!popupWindow.isShowing() && adapter.getCount() > 0) {
                if (!hideArrow) {
                    animateArrow(true);
                }
                popupWindow.setAnchorView(this);
                popupWindow.show();
                // ListPopupWindow creates its list view only in show(), so the styling has to
                // follow that call.
                ListView listView = popupWindow.getListView();
                listView.setDivider((Drawable) null);
                listView.setBackgroundResource(R.drawable.bg_server_list_spinner);
                listView.setVerticalScrollBarEnabled(false);
                listView.setHorizontalScrollBarEnabled(false);
                listView.setVerticalFadingEdgeEnabled(false);
                listView.setHorizontalFadingEdgeEnabled(false);
            } else {
                if (!hideArrow) {
                    animateArrow(false);
                }

                popupWindow.dismiss();
            }
        }

        // Every event still reaches the TextView handler.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        int tint = this.arrowTint;
        Drawable arrow = null;
        if (arrowResId != 0) {
            // The arrow is rebuilt on each visibility change. wrap and mutate keep the tint off
            // the drawable shared from resources. A tint of 0 or Integer.MAX_VALUE leaves the
            // drawable untinted.
            arrow = ContextCompat.getDrawable(getContext(), arrowResId);
            if (arrow != null) {
                arrow = DrawableCompat.wrap(arrow).mutate();
                if (tint != Integer.MAX_VALUE && tint != 0) {
                    DrawableCompat.setTint(arrow, tint);
                }
            }
        }

        arrowDrawable = arrow;
        Drawable leftDrawable = null;
        if (leftDrawableResId != 0) {
            leftDrawable = ContextCompat.getDrawable(getContext(), leftDrawableResId);
        }
        // The arrow goes in the right slot only when hideArrow is false; the left drawable appears
        // when its resource id is nonzero.
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, hideArrow ? null : arrow,
                null);
    }

    public void setOnSpinnerItemSelectedListener(OnSpinnerItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public interface OnSpinnerItemSelectedListener {
        /**
         * position is the index into the full item list, not the popup row.
         */
        void onItemSelected(DomainSpinner view, View item, int position, long id);
    }
}
