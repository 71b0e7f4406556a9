/*
 * Groups seven ModulePoint entries, one per named module, into a bean with a no-argument
 * constructor and a getter and setter for each. Every entry is null until its setter runs, so
 * callers that read a module must handle null. Unlike the form models it does not implement
 * Serializable, so it cannot go through Java serialization.
 */
package com.renrirel.knownuggetssdk.modelClasses.gamification;

public class GamificationPoint {
    /**
     * All seven fields share the ModulePoint type, so each module carries the same set of action
     * counters.
     */
    private ModulePoint course;
    private ModulePoint form;
    private ModulePoint general;
    private ModulePoint issue;
    private ModulePoint quiz;
    private ModulePoint task;
    private ModulePoint training;

    public GamificationPoint() {
    }

    public ModulePoint getCourse() {
        return this.course;
    }

    public ModulePoint getForm() {
        return this.form;
    }

    public ModulePoint getGeneral() {
        return this.general;
    }

    public ModulePoint getIssue() {
        return this.issue;
    }

    public ModulePoint getQuiz() {
        return this.quiz;
    }

    public ModulePoint getTask() {
        return this.task;
    }

    public ModulePoint getTraining() {
        return this.training;
    }

    public void setCourse(ModulePoint course) {
        this.course = course;
    }

    public void setForm(ModulePoint form) {
        this.form = form;
    }

    public void setGeneral(ModulePoint general) {
        this.general = general;
    }

    public void setIssue(ModulePoint issue) {
        this.issue = issue;
    }

    public void setQuiz(ModulePoint quiz) {
        this.quiz = quiz;
    }

    public void setTask(ModulePoint task) {
        this.task = task;
    }

    public void setTraining(ModulePoint training) {
        this.training = training;
    }
}
