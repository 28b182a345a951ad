/*
 * Holds the id and URL returned for an invitation link, each set only by a constructor and read
 * through getters.
 */
package com.fenlerel.connect.common.beans;

public class TrustpilotReviewInvitationLinkResponse {

    private String id;
    private String url;

    public TrustpilotReviewInvitationLinkResponse() {
    }

    public TrustpilotReviewInvitationLinkResponse(String id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * The argument is not read; both fields get fixed sample values, and the URL ends in the same
     * id string.
     */
    public TrustpilotReviewInvitationLinkResponse(String dummy) {
        this.id = "91dbc93d5ca452ca65f730710f871a32";
        this.url = "https://www.trustpilot.com/evaluate-link/91dbc93d5ca452ca65f730710f871a32";
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "TrustpilotReviewInvitationLinkResponse{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
