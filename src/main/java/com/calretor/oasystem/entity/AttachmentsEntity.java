/*
 * Serializable value holder for one attachment's title, URL and download name; the accessors store
 * and return values unchecked, so every field starts null and may stay null.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;

/**
 * @Class AttachmentsEntity
 * @TODO 附件
 */
public class AttachmentsEntity implements Serializable {
    /**
     * A pinned version id lets serialized copies deserialize across builds while the fields stay
     * compatible; changing it makes earlier serialized forms fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String attachmentsTitle;
    private String attachmentsURL;
    private String attachmentsDownName;

    public String getAttachmentsTitle() {
        return attachmentsTitle;
    }

    public void setAttachmentsTitle(String attachmentsTitle) {
        this.attachmentsTitle = attachmentsTitle;
    }

    public String getAttachmentsURL() {
        return attachmentsURL;
    }

    public void setAttachmentsURL(String attachmentsURL) {
        this.attachmentsURL = attachmentsURL;
    }

    public String getAttachmentsDownName() {
        return attachmentsDownName;
    }

    public void setAttachmentsDownName(String attachmentsDownName) {
        this.attachmentsDownName = attachmentsDownName;
    }
}
