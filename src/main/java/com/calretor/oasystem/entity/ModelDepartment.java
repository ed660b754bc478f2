/*
 * Plain mutable record of four strings with a getter and setter apiece and no other logic; every
 * field starts null, and each setter stores its argument as given, null included.
 */
package com.calretor.oasystem.entity;

public class ModelDepartment {
    private String name;
    private String pid;
    private String firstName;
    private String duty;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }
}
