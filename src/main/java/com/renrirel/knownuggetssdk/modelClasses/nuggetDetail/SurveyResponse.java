/*
 * Holds one answered question as its id, its text, a type string and the answer. The answer is
 * typed Object, so it can hold any kind of value and callers must check or cast it before use; all
 * four fields start null.
 */
package com.renrirel.knownuggetssdk.modelClasses.nuggetDetail;

import java.io.Serializable;

public class SurveyResponse implements Serializable {
    private String questionId;
    private String questionText;
    private String type;
    private Object response;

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
