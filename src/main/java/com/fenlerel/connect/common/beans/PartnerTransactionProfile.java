/*
 * Records one transaction: an amount, its creation time, an admin name, and references to a
 * PartnerBatchProfile, a PartnerSubscriptionProfile and a PartnerAccountId. Fields are filled by
 * one of three constructors or by setters, and read back through getters.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;

@Example
public class PartnerTransactionProfile {
    private PartnerBatchProfile batch;
    private PartnerSubscriptionProfile subscription;
    private double amount;
    /**
     * Set when the object is built, so the no-argument and one-String constructors carry the
     * construction time; the full constructor overwrites it, with null if null is passed.
     */
    private Date created = new Date();
    private String admin;
    private PartnerAccountId accountId;

    public PartnerTransactionProfile() {
    }

    /**
     * The argument is not read. Only batch is filled, through PartnerBatchProfile's one-String
     * constructor with an empty string; subscription, admin and accountId stay null and amount
     * stays 0.
     */
    public PartnerTransactionProfile(String dummy) {
        this.batch = new PartnerBatchProfile("");
    }

    public PartnerTransactionProfile(
            PartnerBatchProfile batch,
            PartnerSubscriptionProfile subscription,
            double amount,
            Date created,
            String admin,
            PartnerAccountId accountId) {
        this.batch = batch;
        this.subscription = subscription;
        this.amount = amount;
        this.created = created;
        this.admin = admin;
        this.accountId = accountId;
    }

    public PartnerAccountId getAccountId() {
        return accountId;
    }

    public String getAdmin() {
        return admin;
    }

    public double getAmount() {
        return amount;
    }

    public PartnerBatchProfile getBatch() {
        return batch;
    }

    public Date getCreated() {
        return created;
    }

    public PartnerSubscriptionProfile getSubscription() {
        return subscription;
    }

    public void setAccountId(PartnerAccountId accountId) {
        this.accountId = accountId;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBatch(PartnerBatchProfile batch) {
        this.batch = batch;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setSubscription(PartnerSubscriptionProfile subscription) {
        this.subscription = subscription;
    }

    /**
     * Leaves out subscription but prints batch and accountId through their own toString.
     */
    @Override
    public String toString() {
        return "PartnerTransactionProfile{" +
                "batch=" + batch +
                ", amount=" + amount +
                ", created=" + created +
                ", admin='" + admin + '\'' +
                ", accountId=" + accountId +
                '}';
    }
}
