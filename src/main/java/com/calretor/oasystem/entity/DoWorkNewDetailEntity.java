/*
 * Serializable detail record for a work item in which each field holds an EntityKeyValue instead
 * of a plain string, plus an oaId string and an attachment list. The accessors only store and
 * return references, so callers share the same objects. Serialization succeeds only if every
 * non-null EntityKeyValue held here is itself serializable, because each one is written along with
 * this object.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Class DoWorkNewDetailEntity
 * @TODO
 * 字段实体 待办不一样
 */

public class DoWorkNewDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Field names starting with a capital, such as GwFileClass and the other Gw fields, are set
     * through parameters that begin lowercase, so the names differ by case and the setters assign
     * without this.
     */
    private EntityKeyValue GwFileClass; //文件类型
    private EntityKeyValue GwIssueDate; //签发日期
    private EntityKeyValue GwNum; //发文号
    private EntityKeyValue GwSubject; //文件标题
    private EntityKeyValue GwHurry; //文件缓急
    /**
     * The only String field; every other single value is an EntityKeyValue.
     */
    private String oaId;
    private EntityKeyValue GwRegister;//登记人
    private EntityKeyValue GwSwClass;//收文类别
    private EntityKeyValue swfs;//收文方式
    private EntityKeyValue GwOrigUnit; //原发文单位
    private EntityKeyValue sendtype; //秘密等级
    private EntityKeyValue flow_yj1; //领导意见
    private EntityKeyValue sendmemo;
    private EntityKeyValue setup;
    private EntityKeyValue flow_yj2; //办公室处理情况
    private EntityKeyValue flow_yj3; //处室承办情况
    private EntityKeyValue flow_yj6; //处室领导意见
    private EntityKeyValue flow_yj5; //领导意见
    private EntityKeyValue flow_yj4; //领导意见
    /**
     * Null until set; the getter hands back the stored list itself, not a copy.
     */
    private ArrayList<AttachmentsEntity> arrayAttachments;//附件列表

    public String getOaId() {
        return oaId;
    }

    public void setOaId(String oaId) {
        this.oaId = oaId;
    }

    /**
     * The underscored names are kept in the accessors, so bean-style mapping sees properties such
     * as flow_yj1 rather than a camel-case form.
     */
    public EntityKeyValue getFlow_yj1() {
        return flow_yj1;
    }

    public void setFlow_yj1(EntityKeyValue flow_yj1) {
        this.flow_yj1 = flow_yj1;
    }

    public EntityKeyValue getFlow_yj2() {
        return flow_yj2;
    }

    public void setFlow_yj2(EntityKeyValue flow_yj2) {
        this.flow_yj2 = flow_yj2;
    }

    public EntityKeyValue getFlow_yj3() {
        return flow_yj3;
    }

    public void setFlow_yj3(EntityKeyValue flow_yj3) {
        this.flow_yj3 = flow_yj3;
    }

    public EntityKeyValue getFlow_yj6() {
        return flow_yj6;
    }

    public void setFlow_yj6(EntityKeyValue flow_yj6) {
        this.flow_yj6 = flow_yj6;
    }

    public EntityKeyValue getFlow_yj5() {
        return flow_yj5;
    }

    public void setFlow_yj5(EntityKeyValue flow_yj5) {
        this.flow_yj5 = flow_yj5;
    }

    public EntityKeyValue getFlow_yj4() {
        return flow_yj4;
    }

    public void setFlow_yj4(EntityKeyValue flow_yj4) {
        this.flow_yj4 = flow_yj4;
    }

    public EntityKeyValue getGwOrigUnit() {
        return GwOrigUnit;
    }

    /**
     * The parameter gwOrigUnit differs from the field GwOrigUnit only in case, so the bare
     * assignment writes the field; a parameter spelled exactly like the field would turn this into
     * a self-assignment.
     */
    public void setGwOrigUnit(EntityKeyValue gwOrigUnit) {
        GwOrigUnit = gwOrigUnit;
    }

    public EntityKeyValue getGwSubject() {
        return GwSubject;
    }

    public void setGwSubject(EntityKeyValue gwSubject) {
        GwSubject = gwSubject;
    }

    public EntityKeyValue getGwNum() {
        return GwNum;
    }

    public void setGwNum(EntityKeyValue gwNum) {
        GwNum = gwNum;
    }

    public EntityKeyValue getGwIssueDate() {
        return GwIssueDate;
    }

    public void setGwIssueDate(EntityKeyValue gwIssueDate) {
        GwIssueDate = gwIssueDate;
    }

    public EntityKeyValue getGwSwClass() {
        return GwSwClass;
    }

    public void setGwSwClass(EntityKeyValue gwSwClass) {
        GwSwClass = gwSwClass;
    }

    public EntityKeyValue getSwfs() {
        return swfs;
    }

    public void setSwfs(EntityKeyValue swfs) {
        this.swfs = swfs;
    }

    public EntityKeyValue getGwHurry() {
        return GwHurry;
    }

    public void setGwHurry(EntityKeyValue gwHurry) {
        GwHurry = gwHurry;
    }

    public EntityKeyValue getSendtype() {
        return sendtype;
    }

    public void setSendtype(EntityKeyValue sendtype) {
        this.sendtype = sendtype;
    }

    public EntityKeyValue getGwFileClass() {
        return GwFileClass;
    }

    public void setGwFileClass(EntityKeyValue gwFileClass) {
        GwFileClass = gwFileClass;
    }

    public EntityKeyValue getGwRegister() {
        return GwRegister;
    }

    public void setGwRegister(EntityKeyValue gwRegister) {
        GwRegister = gwRegister;
    }

    public EntityKeyValue getSendmemo() {
        return sendmemo;
    }

    public void setSendmemo(EntityKeyValue sendmemo) {
        this.sendmemo = sendmemo;
    }

    public EntityKeyValue getSetup() {
        return setup;
    }

    public void setSetup(EntityKeyValue setup) {
        this.setup = setup;
    }

    public ArrayList<AttachmentsEntity> getArrayAttachments() {
        return arrayAttachments;
    }

    /**
     * Keeps the caller's list by reference; later changes to that list show up here.
     */
    public void setArrayAttachments(ArrayList<AttachmentsEntity> arrayAttachments) {
        this.arrayAttachments = arrayAttachments;
    }

}
