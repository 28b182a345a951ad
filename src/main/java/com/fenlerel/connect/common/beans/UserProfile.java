/*
 * Holds one user's identity, contact details, picture URLs, verification state, aliases and
 * free-form metadata as a mutable bean with plain getters and setters. The only derived value is
 * isCustomProfile, which reads connectType. The no-argument constructor keeps the field defaults.
 * The email constructor fills every field except aliases, metadata, currentAlias and
 * hasCustomIdentity with fixed literals.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * User profile
 */
@Example("")
public class UserProfile {
    @Description("Facebook/Google/Custom ID.")
    private String identityId;
    @Description("User real name")
    private String name;
    @Description("User email")
    private String email;
    @Description("Phone number")
    private String phoneNumber;
    @Description("Profile picture url (if google or facebook user)")
    private String profilePic;
    @Description("Cover picture url (if google or facebook user)")
    private String profileCoverPic;
    @Description("Is user verified via email")
    private boolean isVerified = true;
    @Description("Connect type: Might be 1,2,3")
    private long connectType;
    @Description("All aliases of the user")
    private List<Alias> aliases = new ArrayList<>();
    // any additional metadata for user
    private Map<String, String> metadata = new HashMap<>();
    @Description("Current logged in account alias")
    private String currentAlias;
    // If user has email address
    @Description("If user has email address")
    private boolean hasEmail;
    // if user has phone number
    @Description("If user has phone number")
    private boolean hasPhoneNumber;
    // If user has custom identity
    @Description("If user has custom identity")
    private boolean hasCustomIdentity;

    /**
     * Leaves isVerified true, connectType 0, aliases and metadata empty, and every other field
     * null or false.
     */
    public UserProfile() {
    }

    /**
     * Apart from email, every value set here is a fixed literal, so two profiles built this way
     * differ only in email.
     */
    public UserProfile(String email) {
        this.email = email;
        identityId = "11194724973**********";
        name = "User Name";
        phoneNumber = "+1-541-754-3010";
        profilePic = "https://lh6.googleusercontent.com/-XaaaAAAaaaAA/AAAAAAAAAAI/AAAAAAAABbM/aaaBbbAa" +
                "-HT/photo.jpg?sz=512";
        profileCoverPic = "https://lh3.googleusercontent.com/abcdefghijYur1B1kCYDTquDDaIh_qT2mIaA-9-Ab" +
                "-W4W-5yupNNzv3qRDcggxabcdefghij=s630-fcrop64=1,00000000ffffffff";
        // Overrides the field default of true.
        isVerified = false;
        // Value 3 means isCustomProfile returns false for profiles built this way.
        connectType = 3;
        hasPhoneNumber = true;
        hasEmail = true;
    }

    public List<Alias> getAliases() {
        // Returns the stored list itself, so a caller that adds to it changes this profile.
        return aliases;
    }

    public long getConnectType() {
        return connectType;
    }

    public String getCurrentAlias() {
        return currentAlias;
    }

    public String getEmail() {
        return email;
    }

    public boolean getHasEmail() {
        return hasEmail;
    }

    public boolean getHasPhoneNumber() {
        return hasPhoneNumber;
    }

    public String getIdentityId() {
        return identityId;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProfileCoverPic() {
        return profileCoverPic;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public boolean isCustomProfile() {
        // Example: connectType 1 gives true; 0, 2 or 3 give false.
        return this.connectType == 1;
    }

    /**
     * Read straight from its own field and not tied to connectType, so this flag and
     * isCustomProfile can disagree.
     */
    public boolean isHasCustomIdentity() {
        return hasCustomIdentity;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setAliases(List<Alias> aliases) {
        // Stores the given reference without copying; later changes to the caller's list show up
        // in this profile.
        this.aliases = aliases;
    }

    public void setConnectType(long connectType) {
        this.connectType = connectType;
    }

    public void setCurrentAlias(String currentAlias) {
        this.currentAlias = currentAlias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasCustomIdentity(boolean hasCustomIdentity) {
        this.hasCustomIdentity = hasCustomIdentity;
    }

    public void setHasEmail(boolean hasEmail) {
        this.hasEmail = hasEmail;
    }

    public void setHasPhoneNumber(boolean hasPhoneNumber) {
        this.hasPhoneNumber = hasPhoneNumber;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProfileCoverPic(String profileCoverPic) {
        this.profileCoverPic = profileCoverPic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    @Override
    public String toString() {
        // Includes the email, phone number and metadata, and prints aliases through each Alias's
        // own toString.
        return "UserProfile{" +
                "identityId='" + identityId + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", profilePic='" + profilePic + '\'' +
                ", profileCoverPic='" + profileCoverPic + '\'' +
                ", isVerified=" + isVerified +
                ", connectType=" + connectType +
                ", aliases=" + aliases +
                ", metadata=" + metadata +
                ", currentAlias='" + currentAlias + '\'' +
                ", hasEmail=" + hasEmail +
                ", hasPhoneNumber=" + hasPhoneNumber +
                ", hasCustomIdentity=" + hasCustomIdentity +
                '}';
    }
}
