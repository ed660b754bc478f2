package com.calretor.oasystem.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.oasystem.R;
import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.EntityKeyValue;
import com.calretor.oasystem.network.DownloadInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail list: one label/value row per field, then one row per attachment. Tapping an attachment
 * row calls onDownload with its index in the attachment list. The first field whose label equals
 * opinionValue is shown with an EditText (etChangContent) for the opinion; its position is
 * currentEditIndex, worked out again on every notifyDataSetChanged (-1 when there is none).
 * The detail adapters built from row titles and an entity pass the titles as labels and give the
 * values (getValue) and attachments (getAttachments) themselves.
 */
public class AdapterDoWorkDetail extends BaseAdapter {
    private static final int TYPE_FIELD = 0;
    private static final int TYPE_EDIT = 1;
    private static final int TYPE_ATTACHMENT = 2;

    public int currentEditIndex = -1;
    public String opinionValue;

    private LayoutInflater layoutInflater;
    private ArrayList<EntityKeyValue> arrayEntityKeyValue;
    private ArrayList<String> arrayTitle;
    private ArrayList<AttachmentsEntity> arrayAttachments;
    private DownloadInterface downloadInterface;

    public AdapterDoWorkDetail(Context context, ArrayList<EntityKeyValue> arrayEntityKeyValue,
                               ArrayList<AttachmentsEntity> arrayAttachments, DownloadInterface downloadInterface) {
        this.layoutInflater = LayoutInflater.from(context);
        this.arrayEntityKeyValue = arrayEntityKeyValue;
        this.arrayAttachments = arrayAttachments;
        this.downloadInterface = downloadInterface;
    }

    protected AdapterDoWorkDetail(Context context, ArrayList<String> arrayTitle, DownloadInterface downloadInterface) {
        this(context, null, null, downloadInterface);
        this.arrayTitle = arrayTitle;
    }

    protected int getFieldCount() {
        return arrayTitle != null ? arrayTitle.size() : arrayEntityKeyValue.size();
    }

    protected String getLabel(int position) {
        return arrayTitle != null ? arrayTitle.get(position) : arrayEntityKeyValue.get(position).getLabelName();
    }

    /** With row titles: the entity's attachments when a "附件" row is among them. */
    protected List<AttachmentsEntity> titledAttachments(List<AttachmentsEntity> attachments) {
        return arrayTitle.contains("附件") ? attachments : null;
    }

    protected String getValue(int position) {
        return arrayEntityKeyValue.get(position).getValue();
    }

    protected List<AttachmentsEntity> getAttachments() {
        return arrayAttachments;
    }

    private int getAttachmentCount() {
        return getAttachments() == null ? 0 : getAttachments().size();
    }

    @Override
    public void notifyDataSetChanged() {
        currentEditIndex = -1;
        if (!TextUtils.isEmpty(opinionValue)) {
            for (int i = 0; i < getFieldCount(); i++) {
                if (opinionValue.equals(getLabel(i))) {
                    currentEditIndex = i;
                    break;
                }
            }
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getFieldCount() + getAttachmentCount();
    }

    @Override
    public Object getItem(int position) {
        if (position < getFieldCount()) {
            return getLabel(position);
        }
        return getAttachments().get(position - getFieldCount());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= getFieldCount()) {
            return TYPE_ATTACHMENT;
        }
        return position == currentEditIndex ? TYPE_EDIT : TYPE_FIELD;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_ATTACHMENT) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.lv_attachmens_item, parent, false);
            }
            final int index = position - getFieldCount();
            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(getAttachments().get(index).getAttachmentsTitle());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadInterface.onDownload(index);
                }
            });
            return convertView;
        }
        // The opinion EditText of a reused row keeps the text typed into it.
        if (convertView == null) {
            convertView = layoutInflater.inflate(type == TYPE_EDIT ? R.layout.item_doworkdetail_edit
                    : R.layout.lv_doworkdetail_default_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tvName)).setText(getLabel(position));
        ((TextView) convertView.findViewById(R.id.tvContent)).setText(getValue(position));
        return convertView;
    }
}
