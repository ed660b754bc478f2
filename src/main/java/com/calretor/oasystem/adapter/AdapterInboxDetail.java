package com.calretor.oasystem.adapter;

import android.content.Context;

import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.InboxDetailEntity;
import com.calretor.oasystem.network.DownloadInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Row i shows title i with, in order, sender, subject and content.
 * A "附件" title is followed by one row per attachment of the entity; tapping one calls
 * onDownload with its index in getArrayAttachments().
 */
public class AdapterInboxDetail extends AdapterDoWorkDetail {
    private InboxDetailEntity inboxDetailEntity;

    public AdapterInboxDetail(Context context, ArrayList<String> arrayTitle, InboxDetailEntity inboxDetailEntity,
            DownloadInterface downloadInterface) {
        super(context, arrayTitle, downloadInterface);
        this.inboxDetailEntity = inboxDetailEntity;
    }

    @Override
    protected String getValue(int position) {
        switch (position) {
            case 0:
                return inboxDetailEntity.getSender();
            case 1:
                return inboxDetailEntity.getSubject();
            case 2:
                return inboxDetailEntity.getContent();
            default:
                return "";
        }
    }

    @Override
    protected List<AttachmentsEntity> getAttachments() {
        return titledAttachments(inboxDetailEntity.getArrayAttachments());
    }
}
