/*
 * Represents a question with its text, time, likes, the patient who asked it and an optional
 * answer, plus files attached afterwards. Each constructor fills a different set of fields and
 * leaves the rest null. hasAnswer is true only when the constructor that takes an Answer is used.
 * Tip extends this class through the three-value constructor.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Question
 * Q&A questions class
 */
public class Question implements Serializable {

    private String questionId;
    private String question;
    private String questionTime;
    private Answer answer;
    /**
     * noOfLikes and hasAnswer are public, so other code can change them directly; hasAnswer is
     * never recomputed from answer.
     */
    public String noOfLikes;
    public boolean hasAnswer;
    /**
     * questionType is 1 for the two constructors that take no type, and 3 for a Tip.
     */
    private int questionType;
    private Patient patient;
    private String questionTargetID;

    private String questionPoints;

    private ArrayList<AttachedFile> attachedFiles =  new ArrayList<>();

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestion() {
        return question;
    }

    public String getQuestionTime() {
        return questionTime;
    }

    public int getQuestionType() {
        return questionType;
    }

    public Answer getAnswer() {
        return answer;
    }

    public String getQuestionPoints() {
        return questionPoints;
    }

    public String getNoOfLikes() {
        return noOfLikes;
    }

    public String getQuestionTargetID() {
        return questionTargetID;
    }

    public Patient getPatient() {
        return patient;
    }

    public ArrayList<AttachedFile> getAttachedFiles() {
        return attachedFiles;
    }

    /**
     * Sets only id, text and type; hasAnswer stays false, and time, likes and patient stay null.
     */
    public Question(String qId, String qText, int type){
        this.questionId = qId;
        this.question = qText;
        this.questionType = type;
    }

    public Question(String qId, String qText, String nLikes, String qTime, int qType, Patient p){
        this.questionId = qId;
        this.question = qText;
        this.questionTime = qTime;
        this.hasAnswer = false;
        this.patient = p;
        this.noOfLikes = nLikes;
        this.questionType = qType;
    }

    public Question(String qId, String qText, String nLikes, String qTime,  Answer a, int type, Patient p){
        this.questionId = qId;
        this.question = qText;
        this.questionTime = qTime;
        this.hasAnswer = true;
        this.answer = a;
        this.noOfLikes = nLikes;
        this.questionType = type;
        this.patient = p;
    }

    public Question(String qId, String qText, String nLikes, String qTime,  Patient p){
        this.questionId = qId;
        this.question = qText;
        this.questionTime = qTime;
        this.hasAnswer = false;
        this.patient = p;
        this.noOfLikes = nLikes;
        this.questionType = 1; //category question by default
    }

    /**
     * The only constructor that sets points and target id; every other constructor leaves
     * getQuestionPoints and getQuestionTargetID returning null.
     */
    public Question(String qId, String qText, String nLikes, String qTime, String points, String targetID, Patient p){
        this.questionId = qId;
        this.question = qText;
        this.questionTime = qTime;
        this.hasAnswer = false;
        this.patient = p;
        this.noOfLikes = nLikes;
        this.questionTargetID = targetID;
        this.questionPoints = points;
        this.questionType = 1; //category question by default
    }

    public void addFile(AttachedFile file){
        attachedFiles.add(file);
    }

    /**
     * Follows the same rule as ChatMessage.addFiles: reading stops at the first element that is
     * not an object, and the files already added are kept.
     */
    public void addFiles(JSONArray fileArray){
        try{
            for(int i = 0; i < fileArray.length(); i++){
                JSONObject fileObj = fileArray.getJSONObject(i);
                this.addFile(new AttachedFile(fileObj));
            }
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
