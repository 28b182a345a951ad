package com.fenlerel.connect.common.beans;

/**
 * How an account signs in (UserProfile.getConnectType()): with its own e-mail/phone and password,
 * or through another identity provider. The same numbers go to the Connect API.
 */
public final class ConnectType {
    public static final long CUSTOM = 1;
    public static final long FACEBOOK = 2;
    public static final long GOOGLE = 3;
    public static final long APPLE = 5;
    public static final long HUAWEI = 6;

    private ConnectType() {
    }

    public static long[] values() {
        return new long[]{CUSTOM, FACEBOOK, GOOGLE, APPLE, HUAWEI};
    }

    public static String getTypeAsString(long type) {
        if (type == CUSTOM) {
            return "custom";
        } else if (type == FACEBOOK) {
            return "facebook";
        } else if (type == GOOGLE) {
            return "google";
        } else if (type == APPLE) {
            return "apple";
        } else if (type == HUAWEI) {
            return "huawei";
        }
        return "unknown";
    }
}
