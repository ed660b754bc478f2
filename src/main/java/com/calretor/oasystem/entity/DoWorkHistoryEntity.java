/*
 * Plain text record for one row of submitted work history: number, step, worker, dates, recipient
 * and status. Unlike the detail entities it does not implement Serializable, so Java serialization
 * of it throws NotSerializableException.
 */
package com.calretor.oasystem.entity;

/**
 * @Class DoWorkHistoryEntity
 * @TODO 待办事提交之后的列表显示实体类
 */

public class DoWorkHistoryEntity {
    private String number;
    /**
     * Spelled setp like the detail entity's field, which keeps the accessor names getSetp and
     * setSetp.
     */
    private String setp;
    private String worker;
    private String receiveDate;
    private String sendto;
    private String completeTime;
    /**
     * Free text; no set of allowed status values is checked here.
     */
    private String status;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSetp() {
        return setp;
    }

    public void setSetp(String setp) {
        this.setp = setp;
    }

    public String getWorker() {
        return worker;
    }

    public void setWorker(String worker) {
        this.worker = worker;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(String receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getSendto() {
        return sendto;
    }

    public void setSendto(String sendto) {
        this.sendto = sendto;
    }

    public String getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(String completeTime) {
        this.completeTime = completeTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
