/*
 * Holds one question: its text, up to four named option strings, an option list, the answer, a
 * type and a scored flag. It also carries display and behaviour settings such as image URL,
 * rating, audio, hotspots, timing, option randomising, autoplay, checkbox bounds, title,
 * description and order, plus the user's answer, option index, rating and answer collections.
 * equals and hashCode compare only the question definition, never the user's responses or the
 * display settings. Every field has a getter and setter that store and return the reference
 * without copying.
 */
package com.renrirel.knownuggetssdk.modelClasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionItem implements Serializable {

    public String text, option_1, option_2, option_3, option_4, answer, type;
    public List<String> options;
    public boolean scored;
    private String userAnswer, userOptionIndex, userRating;
    /**
     * An initializer in a multi-name declaration applies only to its own name, so userAnswers
     * starts as an empty map while conditionMap starts null.
     */
    private HashMap<String, Object> conditionMap, userAnswers = new HashMap<>();
    /**
     * Likewise userOptions starts as an empty list while conditionArray starts null.
     */
    private ArrayList<String> conditionArray, userOptions = new ArrayList<>();
    private ArrayList<Object> audio;
    private String imageURL = "";
    private Rating rating;
    /**
     * hotspots starts as an empty list, but audio and rating start null, so only hotspots can be
     * iterated without a check.
     */
    private ArrayList<Object> hotspots = new ArrayList<>();
    private long timeInSec = 0;
    private boolean isRandomiseOption = false;
    /**
     * The only boolean here that defaults to true. Clear it to turn off the default.
     */
    private boolean autoPlayAudio = true;
    /**
     * Both bounds start at 0 and are stored as given, and neither setter compares them with the
     * other.
     */
    private long checkBoxMin = 0;
    private long checkBoxMax = 0;
    private int selectedIndex = 0 ;
    private String title = "";
    private String description = "";
    private int order = 0;

    /**
     * Sets the question and option strings to "" but leaves options null, so code that reads the
     * list must handle null even after default construction.
     */
    public QuestionItem() {
        text = "";
        option_1 = "";
        option_2 = "";
        option_3 = "";
        option_4 = "";
        answer = "";
        scored = false;
        type = "";
    }

    /**
     * Stores the given strings and list reference as they are. Unlike the default constructor,
     * nulls passed here stay null.
     */
    public QuestionItem(String text, List<String> options, String option_1, String option_2, String option_3, String option_4, String answer, boolean scored, String type) {
        this.text = text;
        this.options = options;
        this.option_1 = option_1;
        this.option_2 = option_2;
        this.option_3 = option_3;
        this.option_4 = option_4;
        this.answer = answer;
        this.scored = scored;
        this.type = type;
    }

    public HashMap<String, Object> getConditionMap() {
        return conditionMap;
    }

    public void setConditionMap(HashMap<String, Object> conditionMap) {
        this.conditionMap = conditionMap;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public ArrayList<String> getConditionArray() {
        return conditionArray;
    }

    public void setConditionArray(ArrayList<String> conditionArray) {
        this.conditionArray = conditionArray;
    }

    public ArrayList<Object> getAudio() {
        return audio;
    }

    public void setAudio(ArrayList<Object> audio) {
        this.audio = audio;
    }

    public ArrayList<Object> getHotspots() {
        return hotspots;
    }

    public void setHotspots(ArrayList<Object> hotspots) {
        this.hotspots = hotspots;
    }

    public String getUserAnswer() {
        return userAnswer;
    }

    public void setUserAnswer(String userAnswer) {
        this.userAnswer = userAnswer;
    }
    public String getUserRating() {
        return userRating;
    }

    public void setUserRating(String userRating) {
        this.userRating = userRating;
    }

    public long getTimeInSec() {
        return timeInSec;
    }

    public void setTimeInSec(long timeInSec) {
        this.timeInSec = timeInSec;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOption_1() {
        return option_1;
    }

    public void setOption_1(String option_1) {
        this.option_1 = option_1;
    }

    public String getOption_2() {
        return option_2;
    }

    public void setOption_2(String option_2) {
        this.option_2 = option_2;
    }

    public String getOption_3() {
        return option_3;
    }

    public void setOption_3(String option_3) {
        this.option_3 = option_3;
    }

    public String getOption_4() {
        return option_4;
    }

    public void setOption_4(String option_4) {
        this.option_4 = option_4;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isScored() {
        return scored;
    }

    public void setScored(boolean scored) {
        this.scored = scored;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public HashMap<String, Object> getUserAnswers() {
        return userAnswers;
    }

    public void setUserAnswers(HashMap<String, Object> userAnswers) {
        this.userAnswers = userAnswers;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isIsRandomiseOption() {
        return isRandomiseOption;
    }

    public void setIsRandomiseOption(boolean randomiseOption) {
        isRandomiseOption = randomiseOption;
    }

    public String getUserOptionIndex() {
        return userOptionIndex;
    }

    public void setUserOptionIndex(String userOptionIndex) {
        this.userOptionIndex = userOptionIndex;
    }
    public boolean isAutoPlayAudio() {
        return autoPlayAudio;
    }

    public void setAutoPlayAudio(boolean autoPlayAudio) {
        this.autoPlayAudio = autoPlayAudio;
    }

    public long getCheckBoxMin() {
        return checkBoxMin;
    }

    public void setCheckBoxMin(long checkBoxMin) {
        this.checkBoxMin = checkBoxMin;
    }

    public long getCheckBoxMax() {
        return checkBoxMax;
    }

    public void setCheckBoxMax(long checkBoxMax) {
        this.checkBoxMax = checkBoxMax;
    }

    public ArrayList<String> getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(ArrayList<String> userOptions) {
        this.userOptions = userOptions;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * Compares scored, text, options, the four option strings, answer and type, with null-safe
     * checks. Two items that differ only in user answers, rating, order or other settings are
     * equal, so a set or map keyed by QuestionItem merges them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuestionItem item = (QuestionItem) o;

        if (scored != item.scored) return false;
        if (text != null ? !text.equals(item.text) : item.text != null)
            return false;
        if (options != null ? !options.equals(item.options) : item.options != null)
            return false;
        if (option_1 != null ? !option_1.equals(item.option_1) : item.option_1 != null)
            return false;
        if (option_2 != null ? !option_2.equals(item.option_2) : item.option_2 != null)
            return false;
        if (option_3 != null ? !option_3.equals(item.option_3) : item.option_3 != null)
            return false;
        if (option_4 != null ? !option_4.equals(item.option_4) : item.option_4 != null)
            return false;
        if (answer != null ? !answer.equals(item.answer) : item.answer != null)
            return false;
        return type != null ? type.equals(item.type) : item.type == null;

    }

    /**
     * Uses the same fields as equals, in declaration order, with 31 as multiplier, null as 0 and
     * scored as 1 or 0. For example, with every string and the list null and scored true, the
     * running value is 0 until scored gives 31*0+1 = 1, and type then gives 31*1+0 = 31.
     */
    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (options != null ? options.hashCode() : 0);
        result = 31 * result + (option_1 != null ? option_1.hashCode() : 0);
        result = 31 * result + (option_2 != null ? option_2.hashCode() : 0);
        result = 31 * result + (option_3 != null ? option_3.hashCode() : 0);
        result = 31 * result + (option_4 != null ? option_4.hashCode() : 0);
        result = 31 * result + (answer != null ? answer.hashCode() : 0);
        result = 31 * result + (scored ? 1 : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }
}
