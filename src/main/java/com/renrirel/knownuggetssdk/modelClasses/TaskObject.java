/*
 * Tracks one task: its text, a numeric ID, a linked TaskItem, and three flags for whether it has
 * started, finished and been uploaded.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;

public class TaskObject implements Serializable {
    String task = "";

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * All three flags start false and are set independently; nothing here ties finished or
     * uploaded to started.
     */
    boolean started = false;
    boolean finished = false;
    boolean uploaded = false;

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public TaskItem get_taskItem() {
        return _taskItem;
    }

    public void set_taskItem(TaskItem _taskItem) {
        this._taskItem = _taskItem;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setTaskID(int taskID) {
        this.taskID = taskID;
    }

    /**
     * taskID defaults to 0 and _taskItem to null until their setters run.
     */
    int taskID;
    TaskItem _taskItem;
}
