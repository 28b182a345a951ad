/*
 * Holds a device's id and display name; normalize replaces nulls with empty strings.
 */
package com.fenlerel.connect.common.beans;

import java.util.UUID;

public class DeviceProfile {
    private String id;
    private String userFriendlyName;

    /**
     * Each call draws a new random UUID, so two instances built this way get different ids.
     */
    public DeviceProfile(String x) {
        this.id = UUID.randomUUID().toString();
        this.userFriendlyName = "testDevice";
    }

    public DeviceProfile() {
    }

    /**
     * Changes and returns the same instance when it is non-null. A null argument yields a new
     * instance with both fields empty, so callers get a non-null profile whose two fields are
     * non-null.
     */
    public static DeviceProfile normalize(DeviceProfile profile) {
        if (profile == null) {
            profile = new DeviceProfile();
        }
        if (profile.getId() == null) {
            profile.setId("");
        }
        if (profile.getUserFriendlyName() == null) {
            profile.setUserFriendlyName("");
        }
        return profile;
    }

    public String getId() {
        return id;
    }

    public String getUserFriendlyName() {
        return userFriendlyName;
    }

    /**
     * Returns this for chaining, unlike setUserFriendlyName.
     */
    public DeviceProfile setId(String id) {
        this.id = id;
        return this;
    }

    public void setUserFriendlyName(String userFriendlyName) {
        this.userFriendlyName = userFriendlyName;
    }

    @Override
    public String toString() {
        return "DeviceProfile{" +
                "id='" + id + '\'' +
                ", userFriendlyName='" + userFriendlyName + '\'' +
                '}';
    }
}
