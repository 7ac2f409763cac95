package com.quadatro.h66.freelance.kpd.units;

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
     * Both counts are stored as strings exactly as given, never parsed, so any text passes through
     * to getnPosts and getnViews.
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

    /**
     * Argument order is id, creator, title, description, creation time, post count, view count.
     */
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

}
