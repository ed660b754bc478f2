package com.calretor.oasystem.entity;

import java.io.Serializable;

/**
 * One detail field: the label shown (the element's first attribute), the element name it came
 * from and its text.
 */
public class EntityKeyValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String labelName;
    private String tagName;
    private String value;

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
