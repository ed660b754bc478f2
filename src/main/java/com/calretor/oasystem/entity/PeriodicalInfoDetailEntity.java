/*
 * Mutable holder read by AdapterPeriodicalInfoDetail, whose rows 0 to 3 show category, title,
 * overDate and body in that order, not in the field order here; attachments appear only when a
 * title row reads 附件.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

public class PeriodicalInfoDetailEntity {
    private String category;
    private String overDate;
    private String body;
    private String title;
    private ArrayList<AttachmentsEntity> arrayAttachments;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getOverDate() {
        return overDate;
    }

    public void setOverDate(String overDate) {
        this.overDate = overDate;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null yields no attachment rows, since the adapter counts a null list as zero.
     */
    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }
}
