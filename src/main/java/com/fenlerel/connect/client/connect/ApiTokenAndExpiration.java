package com.fenlerel.connect.client.connect;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fenlerel.connect.common.beans.ApiToken;

/**
 * An ApiToken with the time it expires at (ms since the epoch), reckoned from its expiresInMs
 * when the token arrived. Stored as JSON.
 */
public class ApiTokenAndExpiration {
    private ApiToken apiToken;
    private long expiration;

    public ApiTokenAndExpiration() {
    }

    public ApiTokenAndExpiration(ApiToken apiToken) {
        this.apiToken = apiToken;
        this.expiration = System.currentTimeMillis() + apiToken.getExpiresInMs();
    }

    public ApiToken getApiToken() {
        return apiToken;
    }

    public long getExpiration() {
        return expiration;
    }

    @JsonIgnore
    public String getToken() {
        return apiToken.getToken();
    }

    /**
     * The time (ms) until the token should be refreshed: when nine tenths of its life are over,
     * at once (0) when that is past.
     */
    public long computeAboutToExpireDelta() {
        return Math.max(0, expiration - apiToken.getExpiresInMs() / 10 - System.currentTimeMillis());
    }
}
