/*
 * A mutable bean for one list row: a getter and setter for each of six strings, each null until
 * set. Being Serializable, a row can be put whole into an Intent or Bundle extra.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;

/**
 * One row of a document list (to-do, done, notices, mail, exchange files).
 */
public class DoWorkEntity implements Serializable {
    /**
     * A fixed id means a row written by one build reads back in another while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String time;
    private String upHandle;
    private String status;
    private String from;
    private String identification;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUpHandle() {
        return upHandle;
    }

    public void setUpHandle(String upHandle) {
        this.upHandle = upHandle;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getIdentification() {
        return identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }
}
