/*
 * Plain holder for an incoming document's display details: file number, originating unit,
 * registration date, number, title, class and attachments. It does not implement Serializable, so,
 * unlike the Serializable entities, it cannot go through Java serialization.
 */
package com.calretor.oasystem.entity;

import java.util.ArrayList;

/**
 * @Class InTextDetailEntity
 * @TODO 收发文详细显示
 */

public class InTextDetailEntity {
    //收文列表
    private String fileNum;//文件号
    private String origUnit; //来文单位
    /**
     * Registration date kept as raw text; no format is checked.
     */
    private String regDate; //登记日期
    private String number;
    private String title; //来文标题
    private String fileClass; //密级
    /**
     * Null until set; the same list instance is stored and returned, so edits made through either
     * side are shared.
     */
    private ArrayList<AttachmentsEntity> arrayAttachments;

    public String getFileNum() {
        return fileNum;
    }

    public void setFileNum(String fileNum) {
        this.fileNum = fileNum;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getOrigUnit() {
        return origUnit;
    }

    public void setOrigUnit(String origUnit) {
        this.origUnit = origUnit;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileClass() {
        return fileClass;
    }

    public void setFileClass(String fileClass) {
        this.fileClass = fileClass;
    }

    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }

}
