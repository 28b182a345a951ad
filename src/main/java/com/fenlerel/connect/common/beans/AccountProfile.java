/*
 * Serializable account or contact profile whose identity is its id alone. equals and hashCode use
 * only id, so two profiles with the same id but different emails are equal. A shared unknown
 * instance, filled in by a static block, stands in for null through normalize. maxUpdated scans a
 * list for the latest update time, and the String constructor builds a profile whose values are
 * derived from the id.
 */
package com.fenlerel.connect.common.beans;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AccountProfile implements Serializable {

    public static final String UNKNOWN_ID = "unknown";
    /**
     * One shared mutable instance; a setter called on it changes what every later normalize(null)
     * returns.
     */
    public static final AccountProfile unknown = new AccountProfile();

    static {
        unknown.setName("Unknown");
        unknown.setId(UNKNOWN_ID);
    }

    private static final long serialVersionUID = 6179731374752409735L;

    private String id;
    private String email;
    private String phone;
    private String name;
    private String photoUrl;
    private String contactNativeId;
    private String nativeId;
    private Date updated;

    private boolean sameSubscription;

    private boolean hasOfficeWithChats;
    private boolean hasFilemanWithChats;

    public AccountProfile() {
    }

    public AccountProfile(String id) {
        this.id = id;
        email = id + "@email.com";
        phone = "+359----------";
        name = id + "Name";
        sameSubscription = false;
        nativeId = contactNativeId = "" + 2;
    }

    /**
     * Starts from the epoch and keeps any later date, so an empty list returns new Date(0); a
     * profile with a null updated throws NullPointerException.
     */
    public static Date maxUpdated(List<AccountProfile> users) {
        Date res = new Date(0L);

        for (AccountProfile a : users)
            if (a.getUpdated().after(res))
                res = a.getUpdated();

        return res;
    }

    public static AccountProfile normalize(AccountProfile user) {
        return user != null ? user : unknown;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals an AccountProfile; a
     * null id on this side throws NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if ((getClass() != o.getClass())) return false;

        AccountProfile aProfile = (AccountProfile) o;

        return id.equals(aProfile.id);
    }

    public String getContactNativeId() {
        return contactNativeId;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Account ID
     */
    public String getId() {
        return id;
    }

    /**
     * Contact name
     */
    public String getName() {
        return name;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Hashes only id, matching equals; a null id throws NullPointerException.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isHasFilemanWithChats() {
        return hasFilemanWithChats;
    }

    public boolean isHasOfficeWithChats() {
        return hasOfficeWithChats;
    }

    public boolean isSameSubscription() {
        return sameSubscription;
    }

    public void setContactNativeId(String nativeId) {
        this.contactNativeId = nativeId;
    }

    /**
     * Account email
     *
     * @param email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasFilemanWithChats(boolean hasFilemanWithChats) {
        this.hasFilemanWithChats = hasFilemanWithChats;
    }

    public void setHasOfficeWithChats(boolean hasOfficeWithChats) {
        this.hasOfficeWithChats = hasOfficeWithChats;
    }

    /**
     * Account ID
     *
     * @param id
     */
    public AccountProfile setId(String id) {
        // Returns this so that further calls can be chained after setting the id.
        this.id = id;
        return this;
    }

    /**
     * Contact name
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
    }

    /**
     * Contact phone
     *
     * @param phone
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }


    /**
     * Contact photo URL
     *
     * @param photoUrl
     */
    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setSameSubscription(boolean sameSubscription) {
        this.sameSubscription = sameSubscription;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Shows whether id and contactNativeId are set instead of their values, and leaves out
     * photoUrl, updated and the flags.
     */
    @Override
    public String toString() {
        return "AccountProfile{" +
                "isResolved='" + (id != null) + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", name='" + name + '\'' +
                ", isNative='" + (contactNativeId != null) + '\'' +
                '}';
    }
}
