/*
 * Serializable record of one department entry with its value, name, file id, step and a selection
 * flag; setters store inputs as given with no validation.
 */
package com.calretor.oasystem.entity;

import java.io.Serializable;

public class DepartmentEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String departmentValue;
    private String department;
    private String fileid;
    private String step;
    /**
     * Selection flag starts false and is independent of the other fields; the accessors are named
     * isSelected and setSelected, so bean-style tools see the property as selected.
     */
    private boolean isSelected;

    public String getDepartmentValue() {
        return departmentValue;
    }

    public void setDepartmentValue(String departmentValue) {
        this.departmentValue = departmentValue;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }
}
