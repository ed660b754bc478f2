/*
 * Serializable bundle of one pending work item's details: flow number, step, title, file metadata,
 * leader review text and a list of attachments. Every value except the list and a display flag is
 * held as text, with plain accessors that neither parse nor validate. Serializing it writes every
 * field, which works for the attachment list because ArrayList and AttachmentsEntity are both
 * Serializable.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Class: DoWorkDetailEntity
 * @TODO: 待办事宜Entity
 */
public class DoWorkDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;//流程号
    /**
     * The field and its accessors are spelled setp, so bean-style mapping sees a property named
     * setp, not step.
     */
    private String setp;//步骤
    private String title;//标题
    private String fileId;//文件编号
    private String source;//文件来源
    /**
     * Kept as a raw string; no date format is parsed or enforced here.
     */
    private String receiveDate;//收文时间
    private String fileType;//文件类别
    /**
     * The word count is text too, so non-numeric values pass through unchanged and callers must
     * parse it themselves.
     */
    private String count;//文件字数
    private String urgency;//文件缓急
    private String publices;//是否公开
    private String booker;//登记人
    private String receivedSort;//收文类别
    private String remarks;//备注
    private String officeDone;//办公室承办备注
    private String condition;//处理情况（中文）
    /**
     * Holds the processing state in a second form; the two condition fields are separate, and
     * setting one never updates the other.
     */
    private String condition1;//处理情况（英文）
    private String leaderScan;//领导批阅情况
    private String sugest;//领导批示意见
    /**
     * Null until set; the getter returns the stored list itself, so changes made through it alter
     * this entity.
     */
    private ArrayList<AttachmentsEntity> arrayAttachments;//附件列表
    /**
     * Defaults to false; the accessors isShow and setShow make the bean property name show.
     */
    private boolean isShow;

    public String getCondition1() {
        return condition1;
    }

    public void setCondition1(String condition1) {
        this.condition1 = condition1;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(String receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getUrgency() {
        return urgency;
    }

    public void setUrgency(String urgency) {
        this.urgency = urgency;
    }

    public String getPublices() {
        return publices;
    }

    public void setPublices(String publices) {
        this.publices = publices;
    }

    public String getBooker() {
        return booker;
    }

    public void setBooker(String booker) {
        this.booker = booker;
    }

    public String getReceivedSort() {
        return receivedSort;
    }

    public void setReceivedSort(String receivedSort) {
        this.receivedSort = receivedSort;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getOfficeDone() {
        return officeDone;
    }

    public void setOfficeDone(String officeDone) {
        this.officeDone = officeDone;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getLeaderScan() {
        return leaderScan;
    }

    public void setLeaderScan(String leaderScan) {
        this.leaderScan = leaderScan;
    }

    public String getSugest() {
        return sugest;
    }

    public void setSugest(String sugest) {
        this.sugest = sugest;
    }

    public String getSetp() {
        return setp;
    }

    public void setSetp(String setp) {
        this.setp = setp;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    /**
     * Stores the caller's list by reference rather than copying it, so later edits to that list
     * appear here.
     */
    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}
