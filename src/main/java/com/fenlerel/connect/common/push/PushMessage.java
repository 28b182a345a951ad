package com.fenlerel.connect.common.push;

import java.util.HashMap;
import java.util.Map;

/**
 * A push to one user or topic (to): the notification to show, the data handed to the app, and the
 * headers a Windows (WNS) push needs.
 */
public class PushMessage {
    private String to;
    private PushMessageNotification notification;
    private Map<String, Object> data = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    /**
     * A push showing title, subtitle and message, with the payload entries as its data.
     */
    public static PushMessage simple(String to, String title, String subtitle, String message, Map<String, ?> payload) {
        PushMessage push = new PushMessage();
        push.to = to;
        push.notification = new PushMessageNotification(title, subtitle, message);
        push.data.putAll(payload);
        return push;
    }

    public void addCustomData(Map<String, String> customData) {
        data.putAll(customData);
    }

    /**
     * Windows gets a data-only push as a raw notification, any other as a toast.
     */
    public void addCustomHeaders(boolean dataOnly) {
        headers.put("X-WNS-Type", dataOnly ? "wns/raw" : "wns/toast");
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public PushMessageNotification getNotification() {
        return notification;
    }

    public String getTo() {
        return to;
    }

    public void setNotification(PushMessageNotification notification) {
        this.notification = notification;
    }
}
