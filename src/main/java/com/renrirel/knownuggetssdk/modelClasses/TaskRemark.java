package com.renrirel.knownuggetssdk.modelClasses;

/**
 * Progress and remark of one task item; the setters let the database fill a stored remark.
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

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
