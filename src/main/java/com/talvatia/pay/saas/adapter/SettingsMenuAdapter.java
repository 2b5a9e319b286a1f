/*
 * Shows a fixed list of string-resource rows as plain TextViews and highlights the one whose
 * position equals selectedIndex. The owner calls setItems or setSelectedIndex. Each stores the new
 * state and calls notifyDataSetChanged, so the ListView asks getView again for every visible row
 * and the highlight is always drawn from the current selectedIndex.
 */
package com.talvatia.pay.saas.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A ListView adapter for a settings menu: one row per string resource id, with one row marked
 * as selected.
 */
public class SettingsMenuAdapter extends BaseAdapter {
    private static final int SELECTED_BACKGROUND = 0xFFE3F2FD;
    private static final int SELECTED_TEXT = 0xFF1565C0;
    private static final int NORMAL_TEXT = 0xFF222222;

    private final Context context;
    private int[] titleIds = new int[0];
    private int selectedIndex = -1;

    public SettingsMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the rows and the selected row; a null array clears the list.
     */
    public void setItems(int[] titleIds, int selected) {
        // The array is cloned, so later changes to the caller's array don't alter the rows the
        // list already shows.
        this.titleIds = titleIds == null ? new int[0] : titleIds.clone();
        this.selectedIndex = selected;
        notifyDataSetChanged();
    }

    /**
     * Marks the row at this position as selected; an index outside the list marks none.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titleIds.length;
    }

    @Override
    public Integer getItem(int position) {
        return titleIds[position];
    }

    @Override
    public long getItemId(int position) {
        // The row id is the string resource id itself, so two rows with the same title share an
        // id.
        return titleIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row may still carry another row's text and highlight, so every property below
        // is set on each call, not only on new rows.
        TextView row = convertView instanceof TextView ? (TextView) convertView : createRow();
        boolean selected = position == selectedIndex;
        row.setText(titleIds[position]);
        row.setSelected(selected);
        row.setTextColor(selected ? SELECTED_TEXT : NORMAL_TEXT);
        row.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
        return row;
    }

    private TextView createRow() {
        TextView row = new TextView(context);
        // 14 dp is converted to pixels for this screen and rounded; for example, at density 2.0
        // the padding is 28 px on every side.
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics()));
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return row;
    }
}
