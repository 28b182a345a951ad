package com.fenlerel.connect.common.beans;

import java.util.HashMap;

/**
 * In-app item id to the pricing plan it buys.
 */
public class PricingPlanConfigs extends HashMap<String, PricingPlanConfig> {
}
