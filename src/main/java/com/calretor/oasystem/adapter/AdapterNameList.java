/*
 * Drives a two-level expandable contact list. Groups are ModelPerson entries in the ordered list,
 * and each group's children are the ModelPerson list the map holds under that group's getDepid().
 * Every count, lookup and bind repeats that depid lookup, so the list and map must stay in step
 * while displayed. Group headers show getAera(), and child rows show getPath() plus a marker that
 * follows isOpen().
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.ModelPerson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterNameList extends BaseExpandableListAdapter {
    private ArrayList<ModelPerson> name;
    /**
     * Every lookup casts the value to ArrayList, so a map holding another List implementation
     * fails with ClassCastException.
     */
    private Map<String, List<ModelPerson>> child;
    private LayoutInflater layoutInflater;


    public AdapterNameList(ArrayList<ModelPerson> name, Map<String, List<ModelPerson>> child, Context context) {
        this.layoutInflater = LayoutInflater.from(context);
        this.name = name;
        this.child = child;
    }

    @Override
    public int getGroupCount() {
        return name.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ModelPerson nameListEntity = name.get(groupPosition);
        // A depid with no entry gives zero children; getChild and getChildView have no such check
        // and need the entry to exist.
        ArrayList<ModelPerson> childList = (ArrayList<ModelPerson>) child.get(nameListEntity.getDepid());
        if (childList != null) {
            return childList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        ModelPerson nameListEntity = name.get(groupPosition);
        // Falls back to getPath() when getAera() is null, while the header in getGroupView shows
        // getAera() with no fallback.
        return nameListEntity.getAera() != null ? nameListEntity.getAera() : nameListEntity.getPath();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ModelPerson nameListEntity = name.get(groupPosition);
        ArrayList<ModelPerson> childs = (ArrayList<ModelPerson>) child.get(nameListEntity.getDepid());
        return childs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are only positions and hasStableIds returns false, so an id does not follow a person
        // once the list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_namelist_gourp_item, null);
        }
        TextView tvGourpName = (TextView) convertView.findViewById(R.id.tvGroupName);
        ModelPerson nameListEntity = name.get(groupPosition);
        tvGourpName.setText(nameListEntity.getAera());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_namelist_child_item, null);
        }

        TextView tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
        ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
        ModelPerson nameListEntity = name.get(groupPosition);
        ArrayList<ModelPerson> childs = (ArrayList<ModelPerson>) child.get(nameListEntity.getDepid());
        ModelPerson childName= childs.get(childPosition);
        tvChildName.setText(childName.getPath());

        // Both branches are set because child rows are recycled; skipping one would leave a stale
        // marker. INVISIBLE reserves the marker's space, so the names line up.
        if (childName.isOpen()) {
            ivSelect.setVisibility(View.VISIBLE);
        } else {
            ivSelect.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
