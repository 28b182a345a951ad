/*
 * Describes an issued device token together with the account it belongs to: account id, expiry
 * span in milliseconds, user profile, verified and new-user flags, account data items, platform
 * info, and an email verdict with a suggestion. The String constructor fills a ready instance for
 * a given account id. The two email fields are only ever filled through setters.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Example("")
public class ApiToken {

    @Description("Device token")
    private String token;

    @Description("Account ID/ Email")
    private String accountId;

    /**
     * A duration rather than a timestamp; the String constructor sets it to 0.
     */
    @Description("Token will expire after expiresInMs milliseconds")
    private long expiresInMs;

    @Description("User profile data")
    private UserProfile profile;

    @Description("Account verified flag")
    private boolean verified;

    @Description("User is just registered flag")
    private boolean isUserNew;

    /**
     * Starts as an empty list, so getAccountData returns null only after setAccountData is given
     * null.
     */
    @Description("Array of account data items")
    private List<AccountData> accountData = new ArrayList<>();

    @Description("Returns platform to last-login-date")
    private PlatformsInfo platformsInfo;

    /**
     * Stays null unless set; neither constructor fills it or emailSuggestion.
     */
    private EmailVerdict emailVerdict;
    private String emailSuggestion;

    public ApiToken() {
    }

    /**
     * Builds a filled token for the given account: a random UUID token, zero expiry, a UserProfile
     * built from the same id, verified and not new, and three AccountData items keyed "key0",
     * "key1" and "key2".
     */
    public ApiToken(String accountId) {
        // Replaces the list from the field initializer with a fresh empty one before the loop
        // fills it.
        accountData = new ArrayList<>();
        this.token = UUID.randomUUID().toString();
        this.accountId = accountId;
        this.expiresInMs = 0;
        this.profile = new UserProfile(accountId);
        this.verified = true;
        this.isUserNew = false;

        for(int i = 0; i < 3; i++)
            this.accountData.add(new AccountData("key" + i));
    }

    public List<AccountData> getAccountData() {
        return accountData;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getEmailSuggestion() {
        return emailSuggestion;
    }

    public EmailVerdict getEmailVerdict() {
        return emailVerdict;
    }

    public long getExpiresInMs() {
        return expiresInMs;
    }

    public PlatformsInfo getPlatformsInfo() {
        return platformsInfo;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public String getToken() {
        return token;
    }

    public boolean isUserNew() {
        return isUserNew;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setAccountData(List<AccountData> accountData) {
        this.accountData = accountData;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setEmailSuggestion(String emailSuggestion) {
        this.emailSuggestion = emailSuggestion;
    }

    public void setEmailVerdict(EmailVerdict emailVerdict) {
        this.emailVerdict = emailVerdict;
    }

    public void setExpiresInMs(long expiresInMs) {
        this.expiresInMs = expiresInMs;
    }

    public void setPlatformsInfo(PlatformsInfo platformsInfo) {
        this.platformsInfo = platformsInfo;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserNew(boolean userNew) {
        isUserNew = userNew;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * Includes every field, the token value among them, and relies on each nested object's own
     * toString.
     */
    @Override
    public String toString() {
        return "ApiToken{" +
                "token='" + token + '\'' +
                ", accountId='" + accountId + '\'' +
                ", expiresInMs=" + expiresInMs +
                ", profile=" + profile +
                ", verified=" + verified +
                ", isUserNew=" + isUserNew +
                ", accountData=" + accountData +
                ", platformsInfo=" + platformsInfo +
                ", emailVerdict=" + emailVerdict +
                ", emailSuggestion='" + emailSuggestion + '\'' +
                '}';
    }

    /**
     * Two-valued verdict on the account email.
     */
    public enum EmailVerdict {
        ok, risky
    }
}
