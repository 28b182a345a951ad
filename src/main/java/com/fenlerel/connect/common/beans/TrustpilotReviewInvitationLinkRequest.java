/*
 * Carries a single redirect URL id for an invitation link request, fixed at construction and read
 * through its getter; the no-argument constructor leaves it null.
 */
package com.fenlerel.connect.common.beans;

public class TrustpilotReviewInvitationLinkRequest {

    private String redirectUrlId;

    public TrustpilotReviewInvitationLinkRequest() {
    }

    public TrustpilotReviewInvitationLinkRequest(String redirectUrlId) {
        this.redirectUrlId = redirectUrlId;
    }

    public String getRedirectUrlId() {
        return redirectUrlId;
    }

    @Override
    public String toString() {
        return "TrustpilotReviewInvitationLinkRequest{" +
                "redirectUrlId='" + redirectUrlId + '\'' +
                '}';
    }
}
