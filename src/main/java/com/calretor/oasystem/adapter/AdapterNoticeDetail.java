package com.calretor.oasystem.adapter;

import android.content.Context;

import com.calretor.oasystem.entity.AttachmentsEntity;
import com.calretor.oasystem.entity.NoticeDetailEntity;
import com.calretor.oasystem.network.DownloadInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Row i shows title i with, in order, creater, createOffice, createDate, title and content.
 * A "附件" title is followed by one row per attachment of the entity; tapping one calls
 * onDownload with its index in getArrayAttachments().
 */
public class AdapterNoticeDetail extends AdapterDoWorkDetail {
    private NoticeDetailEntity noticeDetailEntity;

    public AdapterNoticeDetail(Context context, ArrayList<String> arrayTitle, NoticeDetailEntity noticeDetailEntity,
            DownloadInterface downloadInterface) {
        super(context, arrayTitle, downloadInterface);
        this.noticeDetailEntity = noticeDetailEntity;
    }

    @Override
    protected String getValue(int position) {
        switch (position) {
            case 0:
                return noticeDetailEntity.getCreater();
            case 1:
                return noticeDetailEntity.getCreateOffice();
            case 2:
                return noticeDetailEntity.getCreateDate();
            case 3:
                return noticeDetailEntity.getTitle();
            case 4:
                return noticeDetailEntity.getContent();
            default:
                return "";
        }
    }

    @Override
    protected List<AttachmentsEntity> getAttachments() {
        return titledAttachments(noticeDetailEntity.getArrayAttachments());
    }
}
