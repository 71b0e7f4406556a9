/*
 * Records for one nugget its id, whether it is completed, the selected language and a list of
 * SurveyResponse items. Strings start empty, the completed flag starts false, and the list stays
 * null until setSurveyResponses runs.
 */
package com.renrirel.knownuggetssdk.modelClasses.nuggetDetail;

import java.io.Serializable;
import java.util.ArrayList;

public class NuggetDetailResponse implements Serializable {
    private String nuggetId = "";
    private boolean isCompleted = false;
    private String languageSelected = "";
    private ArrayList<SurveyResponse> surveyResponses;

    public String getLanguageSelected() {
        return languageSelected;
    }

    public String getNuggetId() {
        return nuggetId;
    }

    public ArrayList<SurveyResponse> getSurveyResponses() {
        return surveyResponses;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Writes the isCompleted field; the setter drops the is prefix, pairing setCompleted with the
     * getter isCompleted().
     */
    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setLanguageSelected(String languageSelected) {
        this.languageSelected = languageSelected;
    }

    public void setNuggetId(String nuggetId) {
        this.nuggetId = nuggetId;
    }

    public void setSurveyResponses(ArrayList<SurveyResponse> surveyResponses) {
        this.surveyResponses = surveyResponses;
    }
}
