/*
 * Drives a two-level expandable list of departments. Each group is a ModelDepartment from the
 * ordered list, and its children are the ModelDepartmentChild list the map holds under that
 * department's getPid() value. Counting, lookup and binding all repeat the same pid lookup, so the
 * list and map must stay in step while the view is showing. Child rows show the child's name plus
 * a marker whose visibility follows isOpen().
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
import com.calretor.oasystem.entity.ModelDepartment;
import com.calretor.oasystem.entity.ModelDepartmentChild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterDepartmentNameList extends BaseExpandableListAdapter {
    private ArrayList<ModelDepartment> name;
    /**
     * Children are keyed by a department's pid. Every lookup casts the value to ArrayList, so a
     * map holding any other List implementation fails with ClassCastException.
     */
    private Map<String, List<ModelDepartmentChild>> child;
    private LayoutInflater layoutInflater;


    public AdapterDepartmentNameList(ArrayList<ModelDepartment> name, Map<String, List<ModelDepartmentChild>> child, Context context) {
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
        ModelDepartment nameListEntity = name.get(groupPosition);
        // A pid with no map entry gives zero children instead of an error; getChild and
        // getChildView have no such check and need the entry to exist.
        ArrayList<ModelDepartmentChild> childList = (ArrayList<ModelDepartmentChild>) child.get(nameListEntity.getPid());
        if (childList != null) {
            return childList.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        ModelDepartment nameListEntity = name.get(groupPosition);
        // An empty string replaces a null name, so getGroup returns either the name or "" and
        // never null.
        return nameListEntity.getName() != null ? nameListEntity.getName() : "";
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ModelDepartment nameListEntity = name.get(groupPosition);
        ArrayList<ModelDepartmentChild> childs = (ArrayList<ModelDepartmentChild>) child.get(nameListEntity.getPid());
        return childs.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are only positions, and hasStableIds returns false, so an id does not identify a
        // department once the data changes.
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
            convertView = layoutInflater.inflate(R.layout.activity_address_gourp_item, null);
        }
        TextView tvGourpName = (TextView) convertView.findViewById(R.id.tvGroupName);
        ModelDepartment nameListEntity = name.get(groupPosition);
        tvGourpName.setText(nameListEntity.getName());

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_namelist_child_item, null);
        }

        TextView tvChildName = (TextView) convertView.findViewById(R.id.tvChildName);
        ImageView ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
        ModelDepartment nameListEntity = name.get(groupPosition);
        ArrayList<ModelDepartmentChild> childs = (ArrayList<ModelDepartmentChild>) child.get(nameListEntity.getPid());
        ModelDepartmentChild childName= childs.get(childPosition);
        tvChildName.setText(childName.getName());

        // Both branches set visibility because rows are recycled; skipping one would leave the
        // previous child's marker. INVISIBLE keeps the marker's space, so names stay aligned.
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
