/*
 * Models a sponsored block shown among chat messages. It calls the ChatMessage ad constructor, so
 * isAd is true and sender and fromMe are false, while its own fields keep the title, message, link
 * and image.
 */
package com.quadatro.h66.freelance.kpd.units;

/**
 * SponsoredAd is model for information block ("Смотреть такжеБ)
 */
public class SponsoredAd extends ChatMessage {
    private String adId;
    private String adTitle;
    private String adMessage;
    private String adUrl;
    private String adImageUrl;

    public String getAdId() {
        return adId;
    }

    public String getAdImageUrl() {
        return adImageUrl;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdMessage() {
        return adMessage;
    }

    public SponsoredAd(String aId, String aTitle, String aMsg, String aUrl, String imgUrl){
        super(aId, aMsg, aUrl);
        this.adId = aId;
        this.adTitle = aTitle;
        this.adMessage = aMsg;
        this.adUrl = aUrl;
        this.adImageUrl = imgUrl;
    }
}
