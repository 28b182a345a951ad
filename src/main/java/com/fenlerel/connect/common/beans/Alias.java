package com.fenlerel.connect.common.beans;

/**
 * One sign-in identity of an account: an e-mail address (type "email") or a phone number (type
 * "phone"), and whether it is verified.
 */
public class Alias {
    private String alias;
    private String type;
    private boolean removable;
    private Verified status;

    public Alias() {
    }

    public Alias(String alias, String type, boolean removable, Verified status) {
        this.alias = alias;
        this.type = type;
        this.removable = removable;
        this.status = status;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public boolean isRemovable() {
        return removable;
    }

    public Verified getStatus() {
        return status;
    }

    /**
     * noButCanLogin: not verified yet, but the user may sign in with it.
     */
    public enum Verified {
        yes, no, noButCanLogin
    }
}
