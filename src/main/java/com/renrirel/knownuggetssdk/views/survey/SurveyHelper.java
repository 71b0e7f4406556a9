/*
 * Turns survey data held as nested HashMaps into QuestionItem lists and per-section maps, using
 * the typed map readers inherited from MapValueHelper. getSectionsMap walks the top-level entries
 * and calls getQuestionArrayfromMap on each section's "questions" list. getQuestionArrayfromMap in
 * turn calls buildRating for each question's nested "rating" map. getCondition is used separately,
 * with a parsed QuestionItem, to look up the condition recorded for a given section id.
 */
package com.renrirel.knownuggetssdk.views.survey;

import com.renrirel.knownuggetssdk.modelClasses.QuestionItem;
import com.renrirel.knownuggetssdk.modelClasses.Rating;
import com.renrirel.knownuggetssdk.MapValueHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SurveyHelper extends MapValueHelper {

    /**
     * Reads the nested "rating" map of the question at index i, once for each of the four fields,
     * so questions.get(i) must be a HashMap. Min and max are unboxed with intValue, so they come
     * back as plain ints.
     */
    private static Rating buildRating(ArrayList questions, int i) {
        Rating r = new Rating();

        r.setLabelMaxRating(getStringFromMap(getHashMapfromMap((HashMap<String, Object>) questions.get(i), "rating"), "labelMaxRating"));
        r.setLabelMinRating(getStringFromMap(getHashMapfromMap((HashMap<String, Object>) questions.get(i), "rating"), "labelMinRating"));
        r.setMaxRating(getIntFromMap(getHashMapfromMap((HashMap<String, Object>) questions.get(i), "rating"), "maxRating").intValue());
        r.setMinRating(getIntFromMap(getHashMapfromMap((HashMap<String, Object>) questions.get(i), "rating"), "minRating").intValue());

        return r;
    }

    /**
     * An empty condition map gives the empty string; otherwise the map's value for sectionId is
     * returned cast to String, so each condition value is expected to be a String.
     */
    public static String getCondition(QuestionItem question, String sectionId) {
        ArrayList<QuestionItem> questions = new ArrayList<>();
        if (!question.getConditionMap().isEmpty()) {
            return (String) question.getConditionMap().get(sectionId);
        }
        return "";
    }

    /**
     * Returns an empty list when the map is null or when the value under key is missing or not an
     * ArrayList. Each element of that list must be a HashMap, because the casts below throw
     * ClassCastException otherwise.
     */
    public static ArrayList<QuestionItem> getQuestionArrayfromMap(HashMap<String, Object> map, String key) {

        ArrayList<QuestionItem> result = new ArrayList<>();
        if (map != null) {
            if (map.get(key) != null && map.get(key) instanceof ArrayList) {
                ArrayList items = (ArrayList) map.get(key);
                for (int i = 0; i < items.size(); i++) {
                    QuestionItem q = new QuestionItem();
                    q.setType(getStringFromMap((HashMap<String, Object>) items.get(i), "type"));
                    q.setText(getStringFromMap((HashMap<String, Object>) items.get(i), "text"));
                    q.setTitle(getStringFromMap((HashMap<String, Object>) items.get(i), "title"));
                    q.setAutoPlayAudio(getBooleanFromMap((HashMap<String, Object>) items.get(i), "autoPlayAudio"));
                    q.setDescription(getStringFromMap((HashMap<String, Object>) items.get(i), "description"));
                    q.setIsRandomiseOption(getBooleanFromMap((HashMap<String, Object>) items.get(i), "isRandomiseOption"));
                    q.setOptions(getStringArrayfromMap((HashMap<String, Object>) items.get(i), "options"));
                    q.setRating(buildRating(items, i));
                    q.setScored(getBooleanFromMap((HashMap<String, Object>) items.get(i), "scored"));
                    // A "max" of 0 means no explicit limit was given, so the checkbox maximum
                    // falls back to the option count. For example, four options with max 0 give
                    // checkBoxMax 4, while max 2 gives 2.
                    if (getLongFromMap((HashMap<String, Object>) items.get(i), "max") == 0) {
                        q.setCheckBoxMax(getStringArrayfromMap((HashMap<String, Object>) items.get(i), "options").size());
                    } else {
                        q.setCheckBoxMax(getLongFromMap((HashMap<String, Object>) items.get(i), "max"));
                    }
                    q.setCheckBoxMin(getLongFromMap((HashMap<String, Object>) items.get(i), "min"));
                    q.setConditionMap(getHashMapfromMap((HashMap<String, Object>) items.get(i), "condition"));
                    q.setAudio(getAnyArrayfromMap((HashMap<String, Object>) items.get(i), "audio"));

                    result.add(q);

                }
            }
        }

        return result;
    }

    /**
     * datamap must not be null. Only entries whose value is a HashMap become sections; other
     * entries are skipped. For example, {"s1": {"name": "Intro", "questions": [...]}} yields
     * {"s1": {"sectionName": "Intro", "sectionId": "s1", "questions": [QuestionItem...], ...}}.
     */
    public static HashMap<String, HashMap<String, Object>> getSectionsMap(HashMap<String, Object> datamap) {
        HashMap<String, HashMap<String, Object>> sectionsMap = new HashMap<String, HashMap<String, Object>>();

        ArrayList<String> keys = new ArrayList<>(datamap.keySet());
        for (int i = 0; i < keys.size(); i++) {
            if (datamap.get(keys.get(i)) != null && datamap.get(keys.get(i)) instanceof HashMap) {
                HashMap<String, Object> s = new HashMap<>();
                HashMap<String, Object> h = (HashMap<String, Object>) datamap.get(keys.get(i));
                String name = getStringFromMap(h, "name");
                String nextSection = getStringFromMap(h, "nextSection");
                String nextSectionID = getStringFromMap(h, "nextSectionID");

                ArrayList<QuestionItem> questionArray = getQuestionArrayfromMap(h, "questions");

                s.put("sectionName", name);
                s.put("nextSection", nextSection);
                // The outer key is also stored inside the section map, so code that only holds the
                // inner map can still read its id.
                s.put("sectionId", keys.get(i));
                s.put("questions", questionArray);
                s.put("nextSectionID", nextSectionID);

                sectionsMap.put(keys.get(i), s);
            }
        }

        return sectionsMap;
    }

}
