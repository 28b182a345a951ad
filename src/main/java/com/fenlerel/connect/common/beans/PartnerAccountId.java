package com.fenlerel.connect.common.beans;

/**
 * The account a PartnerTransactionProfile is for.
 */
public class PartnerAccountId {
}
