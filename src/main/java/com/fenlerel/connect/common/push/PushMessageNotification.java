package com.fenlerel.connect.common.push;

/**
 * The visible part of a push: title, subtitle and text, the app badge and the sound to play. A
 * blank one (no-argument constructor) makes a data-only push.
 */
public class PushMessageNotification {
    private String title;
    private String subtitle;
    private String body;
    private String badge;
    private String sound;

    public PushMessageNotification() {
    }

    public PushMessageNotification(String title, String subtitle, String body) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
    }

    public String getBadge() {
        return badge;
    }

    public String getBody() {
        return body;
    }

    public String getSound() {
        return sound;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }
}
