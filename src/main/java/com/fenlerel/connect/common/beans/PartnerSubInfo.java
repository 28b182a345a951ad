/*
 * Describes one subscription tied to an account: account id and alias, a numeric subscription id,
 * and four dates for creation, conversion from activation, expiry and disabling, each field
 * carrying a @Description text. The seven-argument constructor chains to the five-argument one and
 * then adds the expiry and disabled dates, so both paths share one assignment of the first five
 * fields. The rest is plain getters, setters and a toString.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;

import java.util.Date;

public class PartnerSubInfo {

    @Description("Account id")
    private String accountId;
    @Description("Account alias")
    private String accountAlias;
    @Description("Subscription id")
    private long subscriptionId;
    @Description("Date of subscription creation")
    private Date converted;
    @Description("Date of creating subscription conversion from activation")
    private Date convertedFromActivation;
    @Description("Date of subscription expiration")
    private Date expires;
    @Description("Date when the subscription was disabled")
    private Date disabled;

    /**
     * Leaves subscriptionId at 0 and every other field null.
     */
    public PartnerSubInfo() {
    }

    /**
     * expires and disabled stay null here; use the seven-argument form or the setters to fill
     * them.
     */
    public PartnerSubInfo(String accountId, String accountAlias, long subscriptionId, Date converted, Date convertedFromActivation) {
        this.accountId = accountId;
        this.accountAlias = accountAlias;
        this.subscriptionId = subscriptionId;
        this.converted = converted;
        this.convertedFromActivation = convertedFromActivation;
    }

    public PartnerSubInfo(String accountId, String accountAlias, long subscriptionId, Date converted, Date convertedFromActivation, Date expires, Date disabled) {
        // Delegating first keeps the five shared assignments in one place; the two extra fields
        // are set after it returns.
        this(accountId, accountAlias, subscriptionId, converted, convertedFromActivation);
        this.expires = expires;
        this.disabled = disabled;
    }

    public String getAccountAlias() {
        return accountAlias;
    }

    public String getAccountId() {
        return accountId;
    }

    public Date getConverted() {
        return converted;
    }

    public Date getConvertedFromActivation() {
        return convertedFromActivation;
    }

    public Date getDisabled() {
        return disabled;
    }

    public Date getExpires() {
        return expires;
    }

    public long getSubscriptionId() {
        return subscriptionId;
    }

    public void setAccountAlias(String accountAlias) {
        this.accountAlias = accountAlias;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setConverted(Date converted) {
        this.converted = converted;
    }

    public void setConvertedFromActivation(Date convertedFromActivation) {
        this.convertedFromActivation = convertedFromActivation;
    }

    public void setDisabled(Date disabled) {
        this.disabled = disabled;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setSubscriptionId(long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Prints all seven fields; any date not set prints as null.
     */
    @Override
    public String toString() {
        return "PartnerSubInfo{" +
                "accountId='" + accountId + '\'' +
                ", accountAlias='" + accountAlias + '\'' +
                ", subscriptionId=" + subscriptionId +
                ", converted=" + converted +
                ", convertedFromActivation=" + convertedFromActivation +
                ", expires=" + expires +
                ", disabled=" + disabled +
                '}';
    }
}
