/*
 * Holds one lounge topic with its author name, title, description, creation time and post and view
 * counts. It can be built from separate values or directly from a lounge JSON item. Being
 * Serializable, a whole topic can be passed on as one object.
 */
package com.quadatro.h66.freelance.kpd.units;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * LoungeTopic
 *
 * Class that represents a question in lounge
 */
public class LoungeTopic implements Serializable {

    private String topicId;
    private String topicCreator;
    private String topicTitle;
    private String topicDescription;
    private String topicCreatedAt;
    /**
     * Counts are kept as the strings the server sends, so callers must parse them before doing
     * arithmetic.
     */
    private String nPosts;
    private String nViews;

    public String getnPosts() {
        return nPosts;
    }

    public String getnViews() {
        return nViews;
    }


    public String getTopicId() {
        return topicId;
    }

    public String getTopicCreator() {
        return topicCreator;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    public String getTopicDescription() {
        return topicDescription;
    }

    public String getTopicCreatedAt() {
        return topicCreatedAt;
    }

    public LoungeTopic(String tId, String tCreator, String tTitle,
                       String tDesc, String tDate, String nP, String nV){
        this.topicId = tId;
        this.topicCreator = tCreator;
        this.topicTitle = tTitle;
        this.topicDescription = tDesc;
        this.topicCreatedAt = tDate;
        this.nPosts = nP;
        this.nViews = nV;
    }

    /**
     * Reads a topic as the lounge requests return it (list items and topic_details alike).
     */
    public LoungeTopic(JSONObject item) throws JSONException {
        this(item.getString("lounge_topic_id"),
                item.getString("lounge_topic_author_name"),
                item.getString("lounge_topic_title"),
                item.getString("lounge_topic_description"),
                item.getString("created_at"),
                item.getString("no_of_posts"),
                item.getString("no_of_views"));
    }

}
