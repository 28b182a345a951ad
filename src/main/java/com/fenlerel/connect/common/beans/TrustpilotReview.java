/*
 * Holds one review: an id, title, text, creation date, an int star count, and a reference id that
 * may be null. Values come only from its constructors, since it exposes getters but no setters.
 */
package com.fenlerel.connect.common.beans;

import androidx.annotation.Nullable;

import java.util.Date;

public class TrustpilotReview {

    private String id;
    private String title;
    private String text;
    private Date createdAt;
    /**
     * Stored as given; no range is checked on it.
     */
    private int stars;
    @Nullable
    private String referenceId;

    public TrustpilotReview() {
    }

    /**
     * The argument is not read. Every field gets a fixed sample value, with createdAt taken at
     * construction time and stars set to 5.
     */
    public TrustpilotReview(String dummy) {
        this.id = "6430a5b4746ca7dfea05463c";
        this.title = "Review Title";
        this.text = "Lorem ipsum review body.";
        this.createdAt = new Date();
        this.stars = 5;
        this.referenceId = "2005975";
    }

    public TrustpilotReview(String id, String title, String text, Date createdAt, int stars, @Nullable String referenceId) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.createdAt = createdAt;
        this.stars = stars;
        this.referenceId = referenceId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getReferenceId() {
        return referenceId;
    }

    public int getStars() {
        return stars;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "TrustpilotReview{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", createdAt=" + createdAt +
                ", stars=" + stars +
                ", referenceId='" + referenceId + '\'' +
                '}';
    }
}
