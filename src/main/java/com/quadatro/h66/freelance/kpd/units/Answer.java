/*
 * Holds one answer to a question along with the doctor who gave it; the constructor sets every
 * value and the getters only read them.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.io.Serializable;

/**
 * Answer
 */
public class Answer implements Serializable {

    private String answer;
    private String answerTime;
    private String answerId;
    private String questionId;
    /**
     * Doctor is itself Serializable, which lets a serialized Answer include its doctor.
     */
    private Doctor doctor;


    public String getAnswerId() {
        return answerId;
    }

    public String getAnswer() {
        return answer;
    }

    public String getAnswerTime() {
        return answerTime;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public String getQuestionId() {
        return questionId;
    }

    public Answer(String aId, String qId, String aText, String aTime, Doctor d){
        this.answer = aText;
        this.answerTime = aTime;
        this.doctor = d;
        this.answerId = aId;
        this.questionId = qId;
    }
}
