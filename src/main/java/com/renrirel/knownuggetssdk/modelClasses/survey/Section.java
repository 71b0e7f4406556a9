/*
 * Serializable survey section with an id, a name, a next-section string and its questions. Every
 * field starts as an empty string or an empty list, so a getter returns null only after its setter
 * was given null.
 */
package com.renrirel.knownuggetssdk.modelClasses.survey;

import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;

import java.io.Serializable;
import java.util.ArrayList;

public class Section implements Serializable {
    String sectionId = "";
    String name = "";
    String nextSection = "";
    /**
     * The setter keeps the caller's list reference and the getter hands back that same list, so
     * changes made through either are shared.
     */
    ArrayList<QuestionItem> questions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getNextSection() {
        return nextSection;
    }

    public ArrayList<QuestionItem> getQuestions() {
        return questions;
    }

    public String getSectionId() {
        return sectionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextSection(String nextSection) {
        this.nextSection = nextSection;
    }

    public void setQuestions(ArrayList<QuestionItem> questions) {
        this.questions = questions;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }
}
