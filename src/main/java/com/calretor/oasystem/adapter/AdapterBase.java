/*
 * Keeps the backing list and a single LayoutInflater made from the context, and answers count,
 * item and id from that list, so a subclass only builds rows; the list is held by reference, so
 * changes to it show after notifyDataSetChanged.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseAdapter over a List: one row per list item. Subclasses only write getView.
 */
public abstract class AdapterBase extends BaseAdapter {
    private List list;
    private LayoutInflater layoutInflater;

    public AdapterBase(Context context, List list) {
        this.list = list;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public LayoutInflater getLayoutInflater() {
        return layoutInflater;
    }

    public List getList() {
        return list;
    }

    @Override
    public int getCount() {
        // A null list throws here; an empty list gives no rows.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it moves with an item when the list changes.
        return position;
    }
}
