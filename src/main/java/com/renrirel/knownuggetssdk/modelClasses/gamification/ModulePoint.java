/*
 * Holds seven int values, one per named action, with a getter and setter for each and no other
 * logic. It declares no constructor, so the implicit no-argument one builds it with every value at
 * 0. It is not Serializable, and GamificationPoint holds one instance of it per module.
 */
package com.renrirel.knownuggetssdk.modelClasses.gamification;

public class ModulePoint {
    private int complete;
    private int consumed;
    private int create;
    private int report;
    private int resolve;
    /**
     * The setters take any int, negatives included, and nothing here checks a range.
     */
    private int submit;
    private int update;

    public int getComplete() {
        return this.complete;
    }

    public int getConsumed() {
        return this.consumed;
    }

    public int getCreate() {
        return this.create;
    }

    public int getReport() {
        return this.report;
    }

    public int getResolve() {
        return this.resolve;
    }

    public int getSubmit() {
        return this.submit;
    }

    public int getUpdate() {
        return this.update;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public void setConsumed(int consumed) {
        this.consumed = consumed;
    }

    public void setCreate(int create) {
        this.create = create;
    }

    public void setReport(int report) {
        this.report = report;
    }

    public void setResolve(int resolve) {
        this.resolve = resolve;
    }

    public void setSubmit(int submit) {
        this.submit = submit;
    }

    public void setUpdate(int update) {
        this.update = update;
    }
}
