/*
 * Fills one text row per company from the list held in AdapterBase, reusing the row view the list
 * recycles.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.NameListEntity;

import java.util.List;

/**
 * One row per company (NameListEntity), showing its value.
 */
public class AdapterCompany extends AdapterBase {

    public AdapterCompany(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated, but the text is set in both cases, so a reused row never
        // shows an earlier company.
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.activity_namelist_gourp_item, null);
        }
        TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
        // Every item must be a NameListEntity, or this cast throws ClassCastException.
        tvGroupName.setText(((NameListEntity) getList().get(position)).getValue());
        return convertView;
    }
}
