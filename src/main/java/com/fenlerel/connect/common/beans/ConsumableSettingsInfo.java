/*
 * Describes the consumable allowance of one in-app item. It holds the item's billing period and,
 * for each ConsumableType, a UnitsResult with the unit cap during the trial and during the paid
 * period. Description and Example annotations document each type and field. The String-argument
 * constructors chain, so ConsumableSettingsInfo(x) builds a UnitsResult(x) for each of two
 * consumable types.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Description("consumable settings result containing info for single in-app item")
@Example("")
public class ConsumableSettingsInfo {
    @Description("The billing period of the requested in-app item")
    private BillingPeriod period;
    @Description("Consumable type to units map")
    private Map<ConsumableType, UnitsResult> unitsResultMap;

    /**
     * Sets the period to montly and maps abbyy and translate each to its own UnitsResult(x),
     * giving 5 trial units and 10 period units. Collectors.toMap gives no guarantee about the
     * map's type or mutability. It throws IllegalStateException on a duplicate key, which two
     * distinct enum constants cannot cause.
     */
    public ConsumableSettingsInfo(String x) {
        period = BillingPeriod.montly;
        unitsResultMap = Stream.of(ConsumableType.abbyy, ConsumableType.translate)
                .collect(Collectors.toMap(consumableType -> consumableType, consumableType -> new UnitsResult(x)));
    }

    public ConsumableSettingsInfo() {
    }

    public BillingPeriod getPeriod() {
        return period;
    }

    public Map<ConsumableType, UnitsResult> getUnitsResultMap() {
        return unitsResultMap;
    }

    public void setPeriod(BillingPeriod period) {
        this.period = period;
    }

    public void setUnitsResultMap(Map<ConsumableType, UnitsResult> unitsResultMap) {
        this.unitsResultMap = unitsResultMap;
    }

    public ConsumableSettingsInfo(BillingPeriod period, Map<ConsumableType, UnitsResult> unitsResultMap) {
        this.period = period;
        this.unitsResultMap = unitsResultMap;
    }

    @Description("unit result containing info for the max units available in the trial period and the actual period of the subscription")
    @Example("")
    public static class UnitsResult {
        @Description("the max units available in the trial period of the subscription")
        private long unitsInTrial;
        @Description("the max units available in the period of the subscription")
        private long unitsInPeriod;

        /**
         * Fixed caps: 5 units in the trial, 10 in the period.
         */
        public UnitsResult(String x) {
            unitsInTrial = 5;
            unitsInPeriod = 10;
        }

        public UnitsResult() {
        }

        public long getUnitsInPeriod() {
            return unitsInPeriod;
        }

        public long getUnitsInTrial() {
            return unitsInTrial;
        }

        public void setUnitsInPeriod(long unitsInPeriod) {
            this.unitsInPeriod = unitsInPeriod;
        }

        public void setUnitsInTrial(long unitsInTrial) {
            this.unitsInTrial = unitsInTrial;
        }

        /**
         * Stores both caps as given; nothing checks that the trial cap is at most the period cap
         * or that either is non-negative.
         */
        public UnitsResult(long unitsInTrial, long unitsInPeriod) {
            this.unitsInTrial = unitsInTrial;
            this.unitsInPeriod = unitsInPeriod;
        }
    }
}
