/*
 * Models one entry in a chat thread: an ad, a message from either side, a patient's question or a
 * doctor's answer, depending on which constructor builds it. The JSON constructor picks the
 * question or answer layout from its type argument and hands the nested objects to Patient and
 * Doctor. Attached files are added afterwards through addFile or addFiles.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChatMessage - class for single question/answer
 */
public class ChatMessage {
    /**
     * Each constructor sets isAd, fromMe and sender together; the three-value constructor is the
     * only one that sets isAd true.
     */
    private boolean isAd = false;
    private boolean fromMe = false;
    /**
     * sender is false for ads and questions, and true for answers and for the four-value
     * constructor.
     */
    private boolean sender = false;
    private String userImageUrl;

    private String messageId;
    private String messageDate;
    private String messageText;

    private Doctor doctor;
    private Patient patient;
    private ArrayList<AttachedFile> attachedFiles =  new ArrayList<>();

    public String getUserImageUrl() {
        return userImageUrl;
    }

    public boolean isSender() {
        return sender;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public String getMessageId() {
        return messageId;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Patient getPatient() {
        return patient;
    }

    public ArrayList<AttachedFile> getAttachedFiles() {
        return attachedFiles;
    }

    public boolean isFromMe() {
        return fromMe;
    }

    public boolean isAd() {
        return isAd;
    }

    /**
     * Becomes true once any file has been added, including a file whose JSON could not be read.
     */
    public boolean hasAttachments() {
        return attachedFiles.size() != 0;
    }

    public ChatMessage(String mId, String mText, String messageDate) {
        this.messageId = mId;
        this.messageText = mText;
        this.messageDate = messageDate;
        this.sender = false;
        this.fromMe = false;
        this.isAd = true;
    }

    public ChatMessage(String mId, String mText, String mDate, boolean isFromMe){
        this.messageId = mId;
        this.messageText = mText;
        this.messageDate = mDate;
        this.sender = true;
        this.fromMe = isFromMe;
        this.isAd = false;
    }

    public void addFile(AttachedFile file){
        attachedFiles.add(file);
    }

    /**
     * type must be "question" or "answer". Any other value leaves every field at its default, and
     * so does null, because its NullPointerException is caught. Every exception is swallowed, so a
     * missing key stops the filling midway and leaves the later fields null.
     */
    public ChatMessage(JSONObject jObj, String type){
        try {
            if ( type.equals("question") ){
                JSONObject qObj = jObj.getJSONObject("question");
                JSONObject pObj = jObj.getJSONObject("patient");

                this.messageId = qObj.getString("question_id");
                this.messageText = qObj.getString("question_content");
                this.messageDate = qObj.getString("created_at"); // TODO: check message time value
                this.sender = false;
                this.fromMe = false; //TODO: check from me for questions

                // Patient handles its own JSON errors, so a malformed patient object still yields
                // a Patient with fallback values.
                this.patient = new Patient(pObj);
                this.isAd = false;
            }
            else if ( type.equals("answer") ){
                JSONObject aObj = jObj.getJSONObject("answer");

                this.messageId = aObj.getString("answer_id");
                this.messageText = aObj.getString("answer_content");
                this.messageDate = aObj.getString("created_at"); // TODO: check message time value

                JSONObject dObj = aObj.getJSONObject("doctor");
                this.doctor = new Doctor(dObj);
                this.sender = true;
                this.fromMe = false; //TODO: check from me for answers
                this.isAd = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first element that is not a JSON object, keeping the files added before it.
     * Example: with three elements where the second is a number, only the first file is kept.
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
