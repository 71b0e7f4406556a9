/*
 * Holds one quiz card's counts and status. Every field is set through a setter, and the int counts
 * start at zero. Identity rests only on cardId: equals and hashCode ignore every other field. So a
 * HashSet, List.remove or List.indexOf treats two results of the same card as one entry. toString
 * lists every field for logs.
 */
package com.renrirel.knownuggetssdk.modelClasses.lmsCallback;

import java.util.Objects;

/**
 * One quiz card's result in a course session (LMSCourseAnalytics.quizCards). Entries are the same
 * card when their card ids match, so a new result replaces the card's earlier one.
 */
public class QuizCardInfo {
    private String cardId;
    private String cardName;
    private int noOfQuestion;
    private int noOfQuestionAnswered;
    private int noOfCorrectAnswer;
    private int noOfAttemptsMade;
    private int passingThresholdPercentage;
    private String quizStatus;

    public String getCardId() { return cardId; }
    public void setCardId(String cardId) { this.cardId = cardId; }
    public String getCardName() { return cardName; }
    public void setCardName(String cardName) { this.cardName = cardName; }
    public int getNoOfQuestion() { return noOfQuestion; }
    public void setNoOfQuestion(int noOfQuestion) { this.noOfQuestion = noOfQuestion; }
    public int getNoOfQuestionAnswered() { return noOfQuestionAnswered; }
    public void setNoOfQuestionAnswered(int n) { this.noOfQuestionAnswered = n; }
    public int getNoOfCorrectAnswer() { return noOfCorrectAnswer; }
    public void setNoOfCorrectAnswer(int n) { this.noOfCorrectAnswer = n; }
    public int getNoOfAttemptsMade() { return noOfAttemptsMade; }
    public void setNoOfAttemptsMade(int n) { this.noOfAttemptsMade = n; }
    public int getPassingThresholdPercentage() { return passingThresholdPercentage; }
    public void setPassingThresholdPercentage(int p) { this.passingThresholdPercentage = p; }
    public String getQuizStatus() { return quizStatus; }
    public void setQuizStatus(String quizStatus) { this.quizStatus = quizStatus; }

    @Override
    public boolean equals(Object o) {
        // Two entries whose card ids are both null count as equal, because Objects.equals(null,
        // null) is true. An instance of a subclass also matches, through instanceof.
        return o instanceof QuizCardInfo && Objects.equals(cardId, ((QuizCardInfo) o).cardId);
    }

    /**
     * Must stay consistent with equals, so only cardId is hashed. An entry whose id is changed
     * through setCardId after it was put into a HashSet will no longer be found there.
     */
    @Override
    public int hashCode() { return Objects.hashCode(cardId); }

    @Override
    public String toString() {
        return "CardId: " + cardId + " CardName: " + cardName + " Questions: " + noOfQuestion
                + " Answered: " + noOfQuestionAnswered + " Correct: " + noOfCorrectAnswer
                + " Attempts: " + noOfAttemptsMade + " PassPercent: " + passingThresholdPercentage
                + " Status: " + quizStatus;
    }
}
