/*
 * Serializable record of one answered question: its id, its text, a type string and the answer
 * itself, each null until its setter runs.
 */
package com.renrirel.knownuggetssdk.modelClasses.survey;

import java.io.Serializable;

public class SurveyResponse implements Serializable {
    private String questionId;
    private String questionText;
    /**
     * Held as Object so an answer of any value type fits; callers must cast it when reading.
     */
    private Object response;
    private String type;

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public Object getResponse() {
        return response;
    }

    public String getType() {
        return type;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public void setType(String type) {
        this.type = type;
    }
}
