/*
 * Maps each requested in-app item id to its ConsumableSettingsInfo, answering a
 * ConsumableSettingsRequest.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Description("consumable settings response returning information for the consumables configured for the requested in-apps")
@Example("")
public class ConsumableSettingsResult {

    @Description("Result map of the requested in-app item ids containing info for the consumable setting")
    private Map<String, ConsumableSettingsInfo> inApps = new HashMap<>();

    /**
     * Uses the same two fixed ids as ConsumableSettingsRequest(x), each mapped to a separate
     * ConsumableSettingsInfo(x). The collected map replaces the field's initial HashMap.
     */
    public ConsumableSettingsResult(String x) {
        this.inApps = Stream.of("com.fileman.paypal.oneoff", "com.fenlerel.office.premiumconvert.2022.y_7trial.29.99.yearly")
                .collect(Collectors.toMap(id -> id, id -> new ConsumableSettingsInfo(x)));
    }

    public ConsumableSettingsResult() {
    }

    /**
     * Same as the no-argument constructor followed by setInApps. The given map itself is stored,
     * so later changes to it show through, and a null argument is stored as null.
     */
    public static ConsumableSettingsResult of(Map<String, ConsumableSettingsInfo> inAppsSettings) {
        ConsumableSettingsResult result = new ConsumableSettingsResult();
        result.setInApps(inAppsSettings);
        return result;
    }

    public Map<String, ConsumableSettingsInfo> getInApps() {
        return inApps;
    }

    public void setInApps(Map<String, ConsumableSettingsInfo> inApps) {
        this.inApps = inApps;
    }
}
