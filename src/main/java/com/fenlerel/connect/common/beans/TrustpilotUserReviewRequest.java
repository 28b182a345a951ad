/*
 * Holds one string set by its constructor; no getter or toString exposes it.
 */
package com.fenlerel.connect.common.beans;

public class TrustpilotUserReviewRequest {

    private String dummyParam;

    public TrustpilotUserReviewRequest() {
    }

    public TrustpilotUserReviewRequest(String dummyParam) {
        this.dummyParam = dummyParam;
    }
}
