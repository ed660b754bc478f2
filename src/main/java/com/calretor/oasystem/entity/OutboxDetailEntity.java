/*
 * Mutable holder of four strings, each null until its setter runs; it has no attachment list and,
 * unlike InboxDetailEntity, is not Serializable.
 */
package com.calretor.oasystem.entity;

public class OutboxDetailEntity {
    private String sendTo;
    private String sourceFrom;
    private String title;
    private String content;

    public String getSendTo() {
        return sendTo;
    }

    public void setSendTo(String sendTo) {
        this.sendTo = sendTo;
    }

    public String getSourceFrom() {
        return sourceFrom;
    }

    public void setSourceFrom(String sourceFrom) {
        this.sourceFrom = sourceFrom;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
