/*
 * Holds one dispatch document as plain string fields plus its attachment list. There are no
 * setters and no constructor taking values, so no code here writes these fields, and a new
 * instance reads null from every getter. Being Serializable, the whole object, attachments
 * included, can travel as one Intent extra.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dispatch document handed to ActivitySelectPerson under IntentNameManger.doworkDetailType.
 */
public class DoWorkDispatchEntity implements Serializable {
    /**
     * A fixed id keeps the serialized form readable between builds as long as fields are only
     * added, as Java serialization allows.
     */
    private static final long serialVersionUID = 1L;

    private String fileId;
    private String type;
    private String number;
    private String unit;
    private String draft;
    private String title;
    private String grade;
    private String kind;
    private String count;
    private String collator;
    private String signDate;
    private String sendDate;
    private String subject;
    private String mainOffice;
    private String inNetWorkOut;
    private String sendOffic;
    private String scanFile;
    private String check;
    private String deskw;
    private String officew;
    private String bureauw;
    private String other;
    private String signer;
    /**
     * Serializing the entity also serializes each attachment, so AttachmentsEntity elements must
     * themselves be Serializable, or writing fails with NotSerializableException.
     */
    private ArrayList<AttachmentsEntity> arrayAttachments;

    public String getFileId() {
        return fileId;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public String getUnit() {
        return unit;
    }

    public String getDraft() {
        return draft;
    }

    public String getTitle() {
        return title;
    }

    public String getGrade() {
        return grade;
    }

    public String getKind() {
        return kind;
    }

    public String getCount() {
        return count;
    }

    public String getCollator() {
        return collator;
    }

    public String getSignDate() {
        return signDate;
    }

    public String getSendDate() {
        return sendDate;
    }

    public String getSubject() {
        return subject;
    }

    public String getMainOffice() {
        return mainOffice;
    }

    public String getInNetWorkOut() {
        return inNetWorkOut;
    }

    public String getSendOffic() {
        return sendOffic;
    }

    public String getScanFile() {
        return scanFile;
    }

    public String getCheck() {
        return check;
    }

    public String getDeskw() {
        return deskw;
    }

    public String getOfficew() {
        return officew;
    }

    public String getBureauw() {
        return bureauw;
    }

    public String getOther() {
        return other;
    }

    public String getSigner() {
        return signer;
    }

    /**
     * Returns the list itself, not a copy, so a caller that changes it changes this entity, and it
     * may be null.
     */
    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }
}
