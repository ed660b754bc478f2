/*
 * Serializable tree node: subArray holds children of the same type, so nesting has no fixed depth,
 * and serializing a node carries its whole subtree. subArray stays null until set.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class NameListEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uid;
    private String pid;
    private String value;
    private boolean open;
    private ArrayList<NameListEntity> subArray;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Returns the live list, so adding to it changes this node's children directly.
     */
    public ArrayList<NameListEntity> getSubArray() {
        return subArray;
    }

    public void setSubArray(ArrayList<NameListEntity> subArray) {
        this.subArray = subArray;
    }
}
