/*
 * Carries the in-app item ids whose consumable settings are requested; ConsumableSettingsResult is
 * keyed by the same ids.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Description;
import com.fenlerel.connect.common.io.Example;

import java.util.Arrays;
import java.util.List;

@Description("consumable settings request containing a list of in-app item ids")
@Example("")
public class ConsumableSettingsRequest {
    @Description("List of requested in-app item ids")
    private List<String> inAppIds;

    /**
     * Package-private, unlike the other constructor. It fills the list with two fixed ids through
     * Arrays.asList, so that list cannot grow or shrink.
     */
    ConsumableSettingsRequest(String x) {
        this.inAppIds = Arrays.asList("com.fileman.paypal.oneoff", "com.fenlerel.office.premiumconvert.2022.y_7trial.29.99.yearly");
    }

    public ConsumableSettingsRequest() {
    }

    public List<String> getInAppIds() {
        return inAppIds;
    }

    public void setInAppIds(List<String> inAppIds) {
        this.inAppIds = inAppIds;
    }
}
