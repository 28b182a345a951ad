/*
 * Names proration modes by fixed int codes from -1 to 5. fromIntCode and getIntCode convert
 * between a constant and its code. getReplacementMode maps a constant to Play's replacement-mode
 * value, and toString spells each code out as the constant's name.
 */
package billing.api;

public enum ProrationMode {
    NONE(-1),
    UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY(0),
    IMMEDIATE_WITH_TIME_PRORATION(1),
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE(2),
    IMMEDIATE_WITHOUT_PRORATION(3),
    DEFERRED(4),
    IMMEDIATE_AND_CHARGE_FULL_PRICE(5),
    ;

    ProrationMode(int intCode) {
        this.intCode = intCode;
    }

    /**
     * The inverse of getIntCode. Any code outside -1 to 5 throws IllegalArgumentException.
     */
    public static ProrationMode fromIntCode(int intCode) {
        switch (intCode) {
            case -1:
                return NONE;
            case 0:
                return UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
            case 1:
                return IMMEDIATE_WITH_TIME_PRORATION;
            case 2:
                return IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
            case 3:
                return IMMEDIATE_WITHOUT_PRORATION;
            case 4:
                return DEFERRED;
            case 5:
                return IMMEDIATE_AND_CHARGE_FULL_PRICE;
        }
        throw new IllegalArgumentException(
                "An unknown intCode for proration mode: " + intCode);
    }

    public int getIntCode() {
        return intCode;
    }

    /**
     * The Play Billing SubscriptionUpdateParams.ReplacementMode value: the same code, except
     * DEFERRED (6 there) and NONE, which has none and gives UNKNOWN_REPLACEMENT_MODE (0).
     */
    public int getReplacementMode() {
        switch (this) {
            case NONE:
                return 0;
            case DEFERRED:
                return 6;
        }
        // For example, IMMEDIATE_WITHOUT_PRORATION passes its 3 through, while DEFERRED's 4
        // becomes 6.
        return intCode;
    }

    @Override
    public String toString() {
        // Every declared constant's code has a case, so for these constants the result always
        // equals name() and the throw is not reached.
        switch (intCode) {
            case -1:
                return "NONE";
            case 0:
                return "UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY";
            case 1:
                return "IMMEDIATE_WITH_TIME_PRORATION";
            case 2:
                return "IMMEDIATE_AND_CHARGE_PRORATED_PRICE";
            case 3:
                return "IMMEDIATE_WITHOUT_PRORATION";
            case 4:
                return "DEFERRED";
            case 5:
                return "IMMEDIATE_AND_CHARGE_FULL_PRICE";
        }
        throw new IllegalArgumentException(
                "An unhandled intCode int toString: " + intCode);
    }

    private final int intCode;
}
