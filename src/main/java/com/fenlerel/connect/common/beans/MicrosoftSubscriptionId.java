package com.fenlerel.connect.common.beans;

/**
 * A subscription bought in the Microsoft store.
 */
public class MicrosoftSubscriptionId {
    private String id;

    public String getId() {
        return id;
    }
}
