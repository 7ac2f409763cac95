/*
 * Holds one post in a lounge topic together with its doctor author; unlike LoungeTopic it is not
 * Serializable, so it cannot be passed where a Serializable is required.
 */
package com.quadatro.h66.freelance.kpd.units;

/**
 * LoungePost
 */
public class LoungePost {

    private String postId;
    private String postText;
    private String postTime;
    private Doctor author;

    public String getPostId() {
        return postId;
    }

    public String getPostText() {
        return postText;
    }

    public String getPostTime() {
        return postTime;
    }

    public Doctor getAuthor() {
        return author;
    }

    public LoungePost(String pId, String pText, String pTime, Doctor d){
        this.postId = pId;
        this.postText = pText;
        this.postTime = pTime;
        this.author = d;
    }
}
