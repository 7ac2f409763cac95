/*
 * Represents a tip as a Question of type 3, so it can be used wherever a question is expected. The
 * inherited questionId and question text are the tip's id and title. The other Question fields
 * stay null and hasAnswer stays false, while the content, links and creation time live in public
 * fields.
 */
package com.quadatro.h66.freelance.kpd.units;

import java.io.Serializable;

public class Tip extends Question implements Serializable {
    public String tipId;
    public String tipTitle;
    public String tipContent;
    public String tipUrl;
    public String tipImgUrl;
    public String tipCreatedAt;

    public String getTipId() {
        return tipId;
    }

    public String getTipTitle() {
        return tipTitle;
    }

    public String getTipContent() {
        return tipContent;
    }

    public String getTipCreatedAt() {
        return tipCreatedAt;
    }

    public String getTipImgUrl() {
        return tipImgUrl;
    }

    public String getTipUrl() {
        return tipUrl;
    }

    public Tip(String id, String title, String content, String share_url, String img_url, String created_at){
        super(id, title, 3); // Tip
        this.tipId = id;
        this.tipTitle = title;
        this.tipContent = content;
        this.tipUrl = share_url;
        this.tipImgUrl = img_url;
        this.tipCreatedAt = created_at;
    }
}
