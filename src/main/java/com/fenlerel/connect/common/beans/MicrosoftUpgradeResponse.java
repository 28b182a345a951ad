package com.fenlerel.connect.common.beans;

import java.util.Date;

/**
 * When the extended subscription now expires.
 */
public class MicrosoftUpgradeResponse {
    private Date expires;

    public Date getExpires() {
        return expires;
    }
}
