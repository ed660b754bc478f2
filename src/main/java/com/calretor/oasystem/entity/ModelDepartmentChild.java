package com.calretor.oasystem.entity;

/**
 * A person or department of a picker tree; its name is the ModelPerson's aera, so a chosen child
 * is handed back to the compose screens as the ModelPerson they read.
 */
public class ModelDepartmentChild extends ModelPerson {

    public String getName() {
        return getAera();
    }

    public void setName(String name) {
        setAera(name);
    }
}
