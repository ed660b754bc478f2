/*
 * Binds a list of AttachmentsEntity items to rows that show only each attachment's title, reading
 * each item from the base adapter's list by position and reusing recycled rows.
 */
package com.calretor.oasystem.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.AttachmentsEntity;

import java.util.List;

public class AdapterAttachmens extends AdapterBase {

    public AdapterAttachmens(Context context, List list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvTitle;
        if (convertView == null) {
            convertView = getLayoutInflater().inflate(R.layout.lv_attachmens_item, null);
            tvTitle= (TextView) convertView.findViewById(R.id.tvTitle);
            // With only one view to cache, the TextView itself serves as the row's tag, so a
            // recycled row skips the findViewById lookup.
            convertView.setTag(tvTitle);
        } else {
            tvTitle = (TextView) convertView.getTag();
        }

        AttachmentsEntity attachmentsEntity= (AttachmentsEntity) getList().get(position);
        tvTitle.setText(attachmentsEntity.getAttachmentsTitle());

        return convertView;
    }
}
