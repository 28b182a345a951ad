/*
 * Lists billing periods, each with an alias used for text lookup, and converts between periods and
 * millisecond spans. Only weekly, montly and yearly have a length in ms(); the others return -1,
 * and findLargest, getDelta and valueOf(Long) all use that value in their arithmetic. toPeriod
 * maps text back to a constant by alias first and by constant name second, and two static helpers
 * return fixed subsets.
 */
package com.fenlerel.connect.common.beans;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum BillingPeriod {

    weekly,
    /**
     * The only constant whose alias differs from its name, so text lookup accepts both "monthly"
     * and "montly".
     */
    montly("monthly"),
    yearly,
    oneoff,
    recurring,
    nonrecurring
    ;

    private final String alias;

    BillingPeriod() {
        alias = name();
    }

    BillingPeriod(String alias) {
        this.alias = alias;
    }

    /**
     * Finds the first period that evenly divides the given period in milliseconds.
     *
     * @param periodInMs
     * @return the matching period
     */
    public static BillingPeriod findLargest(Long periodInMs) {
        // A null span maps to oneoff.
        if (periodInMs==null){
            return oneoff;
        }

        // Tried in declaration order, so 14 days returns weekly, while 30 days skips weekly
        // (remainder 2 days) and returns montly. A span that none of the first three divides
        // reaches oneoff, whose ms() of -1 divides any value, so 31 days returns oneoff.
        for (final BillingPeriod p : BillingPeriod.values()) {
            long modulo = periodInMs % p.ms();
            if (modulo==0){
                return p;
            }
        }
        return montly;
    }

    public static List<BillingPeriod> getConsumablesSupporting() {
        return Arrays.asList(
                weekly,
                montly,
                yearly,
                oneoff,
                nonrecurring);
    }

    /**
     * Every constant except recurring and nonrecurring, in declaration order.
     */
    public static List<BillingPeriod> getDisplayablePeriods() {
        return Stream.of(values())
                .filter(ii -> {
                    final List<BillingPeriod> nonColored = Arrays.asList(
                            recurring,
                            nonrecurring);
                    return !nonColored.contains(ii);
                })
                .collect(Collectors.toList());
    }

    /**
     * An unknown string makes valueOf throw IllegalArgumentException, and a null string throws
     * NullPointerException.
     */
    public static BillingPeriod toPeriod(String period) {
        return Arrays.stream(values())
                .filter(e -> {
                    String a = e.alias;
                    return a != null &&
                            a.equals(period);
                })
                .findAny()
                .orElseGet(() -> valueOf(period));
    }

    public String getAlias() {
        return alias;
    }

    public String getAliasOrName() {
        return alias != null ? alias : name();
    }

    /**
     * Counts whole periods by integer division, so 65 days on montly gives 2; a null span gives 1.
     */
    public Integer getDelta(Long purchaseTimeSpanMls) {
        if (purchaseTimeSpanMls==null){
            return 1;
        }
        final long av = purchaseTimeSpanMls / ms();
        return (int)av;
    }

    /**
     * Months count as 30 days and years as 365.
     */
    public long ms(){
        switch (this){
            case weekly:
                return TimeUnit.DAYS.toMillis(7);
            case montly:
                return TimeUnit.DAYS.toMillis(30);
            case yearly:
                return TimeUnit.DAYS.toMillis(365);
        }
        return -1;
    }

    /**
     * Picks the constant whose ms() is nearest the span and keeps the earlier one on ties; 28 days
     * is 2 days from montly and returns it. A null span throws NullPointerException on unboxing.
     */
    public static BillingPeriod valueOf(Long periodInMs) {
        BillingPeriod pp = null;
        long pl = 0;
        for (BillingPeriod p : BillingPeriod.values()) {
            long l = Math.abs(periodInMs - p.ms());
            if (l == 0){
                return p;
            } else if (pp == null || l < pl ) {
                pp=p;
                pl=l;
            }

        }
        return pp;
    }
}
