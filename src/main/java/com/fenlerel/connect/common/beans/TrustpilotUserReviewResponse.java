/*
 * Pairs an int status code with an optional review, set by a constructor and read through getters.
 */
package com.fenlerel.connect.common.beans;

public class TrustpilotUserReviewResponse {

    /**
     * A single shared instance with status 200 and a null review, so getReview() on it returns
     * null.
     */
    public static TrustpilotUserReviewResponse NO_REVIEWS = new TrustpilotUserReviewResponse(200, null);

    private int statusCode;
    private TrustpilotReview review;

    public TrustpilotUserReviewResponse() {
    }

    /**
     * The argument is passed on to TrustpilotReview's one-String constructor, which does not read
     * it; the status is 200.
     */
    public TrustpilotUserReviewResponse(String dummy) {
        this.statusCode = 200;
        this.review = new TrustpilotReview(dummy);
    }

    public TrustpilotUserReviewResponse(int statusCode, TrustpilotReview review) {
        this.statusCode = statusCode;
        this.review = review;
    }

    public TrustpilotReview getReview() {
        return review;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "TrustpilotUserReviewResponse{" +
                "statusCode=" + statusCode +
                ", review=" + review +
                '}';
    }
}
