package com.fenlerel.connect.common.beans;

/**
 * The partner subscription a PartnerTransactionProfile is for.
 */
public class PartnerSubscriptionProfile {
}
