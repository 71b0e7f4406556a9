/*
 * A plain holder filled through setters, with no logic of its own.
 */
package com.renrirel.knownuggetssdk.modelClasses.task;

/**
 * A labor category of a task: its key, its name and how many workers of it are needed.
 */
public class TaskLaborType {
    private String key;
    private String laborType;
    /**
     * A boxed Integer, so an unset count is null rather than 0. A caller that unboxes it into an
     * int needs a null check first.
     */
    private Integer count;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLaborType() {
        return laborType;
    }

    public void setLaborType(String laborType) {
        this.laborType = laborType;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
