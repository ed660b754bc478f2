/*
 * Mutable holder for one inbox message, read by AdapterInboxDetail: rows 0 to 2 show sender,
 * subject and content, and the attachments appear only when a title row reads 附件.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class InboxDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sender;
    private String subject;
    private String content;
    private ArrayList<AttachmentsEntity> arrayAttachments;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Null gives no attachment rows, because AdapterDoWorkDetail counts a null list as zero.
     */
    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    /**
     * Stored as given, not copied, so later changes to the list show when the adapter next
     * redraws.
     */
    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }
}
