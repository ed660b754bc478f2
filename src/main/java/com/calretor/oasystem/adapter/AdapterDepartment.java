/*
 * Shows the department list with a select mark per row that follows each entity's selected flag at
 * bind time, so after a flag is toggled the caller must call notifyDataSetChanged for the mark to
 * change.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.DepartmentEntity;

import java.util.List;

/**
 * One row per DepartmentEntity: its department text, with the select mark shown while it is
 * selected.
 */
public class AdapterDepartment extends AdapterBase {

    public AdapterDepartment(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.activity_namelist_child_item, null);
        }
        TextView tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
        ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
        // Every item must be a DepartmentEntity, or this cast throws.
        DepartmentEntity departmentEntity = (DepartmentEntity) getList().get(position);
        tvChildName.setText(departmentEntity.getDepartment());
        // Both branches set the visibility, so a recycled row never keeps a stale mark; INVISIBLE
        // rather than GONE keeps the mark's space in the layout in both states.
        ivSelect.setVisibility(departmentEntity.isSelected() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
