/*
 * Holds the text and settings of one form question as a serializable bean, with a public
 * no-argument constructor and a getter and setter for each of its eight fields. There is no logic
 * or validation between them. Every String field stays null and both int fields stay 0 until a
 * setter runs.
 */
package com.renrirel.knownuggetssdk.modelClasses.forms;

import java.io.Serializable;

public class FormQuestion implements Serializable {
    private String header;
    private String input_type;
    private String label;
    /**
     * Defaults to 0 when never set, and the setter accepts any int, negatives included, without
     * checking.
     */
    private int max_chars;
    private int order;
    private String question;
    /**
     * Written in camelCase while its neighbours use underscores, so the bean property names mix
     * styles, such as questionId beside input_type.
     */
    private String questionId;
    private String question_type;

    public FormQuestion() {
    }

    public String getHeader() {
        return this.header;
    }

    public String getInput_type() {
        return this.input_type;
    }

    public String getLabel() {
        return this.label;
    }

    public int getMax_chars() {
        return this.max_chars;
    }

    public int getOrder() {
        return this.order;
    }

    public String getQuestion() {
        return this.question;
    }

    public String getQuestionId() {
        return this.questionId;
    }

    public String getQuestion_type() {
        return this.question_type;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setInput_type(String input_type) {
        this.input_type = input_type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMax_chars(int max_chars) {
        this.max_chars = max_chars;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestion_type(String question_type) {
        this.question_type = question_type;
    }
}
