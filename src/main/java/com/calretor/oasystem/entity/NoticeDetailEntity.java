/*
 * Mutable holder for one notice, read by AdapterNoticeDetail: rows 0 to 4 show creater,
 * createOffice, createDate, title and content, and the attachments appear only when a title row
 * reads 附件. Unlike InboxDetailEntity it is not Serializable, so it cannot go into an Intent as a
 * Serializable extra.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

public class NoticeDetailEntity {
    private String creater;
    private String createOffice;
    private String createDate;
    private String title;
    private String categroyType;
    private String content;
    private ArrayList<AttachmentsEntity> arrayAttachments;

    public String getCreater() {
        return creater;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public String getCreateOffice() {
        return createOffice;
    }

    public void setCreateOffice(String createOffice) {
        this.createOffice = createOffice;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCategroyType(String categroyType) {
        this.categroyType = categroyType;
    }

    /**
     * Shown as row 4 by AdapterNoticeDetail; a null here leaves that row's text empty.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Null gives no attachment rows in the detail adapter.
     */
    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }
}
