package com.renrirel.knownuggetssdk.modelClasses;

/**
 * Read-only once built; it has no setters.
 */
public class TaskRemark {
    String progress = "";
    String remark = "";


    public TaskRemark(String progress, String remark) {
        this.progress = progress;
        this.remark = remark;
    }

    public TaskRemark() {
    }


    public String getProgress() {
        return progress;
    }


    public String getRemark() {
        return remark;
    }
}
