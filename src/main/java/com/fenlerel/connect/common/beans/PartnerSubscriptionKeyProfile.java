/*
 * Describes a subscription key: the key string, activation limits and counts, a conversion count,
 * a reservation expiry held as a long, the activation date, and two lists of PartnerSubInfo for
 * conversions and activations. Both lists start as empty ArrayLists, so they are non-null unless a
 * constructor or setter puts null in. The counts are stored apart from the lists, and nothing here
 * keeps them equal to the list sizes.
 */
package com.fenlerel.connect.common.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PartnerSubscriptionKeyProfile {
    private Date activationDate;
    private String key;
    private Integer activationsMax;
    private Integer activationsCount;
    private Integer conversionsCount;
    /**
     * Primitive long, so it reads 0 when never set; this class does not fix its unit.
     */
    private long reservationExpiration;
    private List<PartnerSubInfo> conversions = new ArrayList<>();
    private List<PartnerSubInfo> activations = new ArrayList<>();

    public PartnerSubscriptionKeyProfile() {
    }

    /**
     * The argument is not read. Both lists become fixed-size lists from Arrays.asList, each
     * holding two empty PartnerSubInfo objects, so add or remove on them throws
     * UnsupportedOperationException while set still works.
     */
    public PartnerSubscriptionKeyProfile(String dummy) {
        this.conversions = Arrays.asList(new PartnerSubInfo(), new PartnerSubInfo());
        this.activations = Arrays.asList(new PartnerSubInfo(), new PartnerSubInfo());
    }

    /**
     * activations is not a parameter, so it keeps the empty ArrayList from its initializer;
     * conversions is stored as passed and may be null.
     */
    public PartnerSubscriptionKeyProfile(String key, Integer activationsMax, Integer activationsCount, Integer conversionsCount, long reservationExpiration, Date activationDate, List<PartnerSubInfo> conversions) {
        this.key = key;
        this.activationsMax = activationsMax;
        this.activationsCount = activationsCount;
        this.conversionsCount = conversionsCount;
        this.reservationExpiration = reservationExpiration;
        this.activationDate = activationDate;
        this.conversions = conversions;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public List<PartnerSubInfo> getActivations() {
        return activations;
    }

    public Integer getActivationsCount() {
        return activationsCount;
    }

    public Integer getActivationsMax() {
        return activationsMax;
    }

    public List<PartnerSubInfo> getConversions() {
        return conversions;
    }

    public Integer getConversionsCount() {
        return conversionsCount;
    }

    public String getKey() {
        return key;
    }

    public long getReservationExpiration() {
        return reservationExpiration;
    }

    public void setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
    }

    public void setActivations(List<PartnerSubInfo> activations) {
        this.activations = activations;
    }

    public void setActivationsCount(Integer activationsCount) {
        this.activationsCount = activationsCount;
    }

    public void setActivationsMax(Integer activationsMax) {
        this.activationsMax = activationsMax;
    }

    public void setConversions(List<PartnerSubInfo> subscriptions) {
        this.conversions = subscriptions;
    }

    public void setConversionsCount(Integer conversionsCount) {
        this.conversionsCount = conversionsCount;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Unlike the other setters it returns this, so it can be chained onto construction in one
     * expression.
     */
    public PartnerSubscriptionKeyProfile setReservationExpiration(long reservationExpiration) {
        this.reservationExpiration = reservationExpiration;
        return this;
    }

    /**
     * Prints each list's size instead of its elements, or null when the list is null; a profile
     * holding two conversions shows conversions=2.
     */
    @Override
    public String toString() {
        return "PartnerSubscriptionKeyProfile{" +
                "activationDate=" + activationDate +
                ", key='" + key + '\'' +
                ", activationsMax=" + activationsMax +
                ", activationsCount=" + activationsCount +
                ", conversionsCount=" + conversionsCount +
                ", reservationExpiration=" + reservationExpiration +
                ", conversions=" + (conversions == null ? null : conversions.size()) +
                ", activations=" + (activations == null ? null : activations.size()) +
                '}';
    }
}
