package com.fenlerel.connect.common.beans;

/**
 * The partner batch a PartnerTransactionProfile belongs to.
 */
public class PartnerBatchProfile {

    public PartnerBatchProfile() {
    }

    /**
     * Sample for the api docs; example is not read.
     */
    public PartnerBatchProfile(String example) {
    }
}
