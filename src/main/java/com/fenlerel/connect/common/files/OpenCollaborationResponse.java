/*
 * Extends the url-and-revision reply from Files with an app session id and a collaboration model
 * version.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.api.Files;

import java.util.UUID;

public class OpenCollaborationResponse extends Files.UrlAndRevision {

    private String appSessionId;

    /**
     * Has no setter, so only the constructors set it.
     */
    private Integer collabModelVersion;

    public OpenCollaborationResponse() {
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public Integer getCollabModelVersion() {
        return collabModelVersion;
    }

    public void setAppSessionId(String appSessionId) {
        this.appSessionId = appSessionId;
    }

    /**
     * The argument is ignored; it sets a random session id and version 2, while url and revision
     * stay as the parent's no-arg constructor leaves them.
     */
    public OpenCollaborationResponse(String anyValue) {
        this.appSessionId = UUID.randomUUID().toString();
        this.collabModelVersion = 2;
    }

    public OpenCollaborationResponse(String url, String revision, String appSessionId, Integer collabModelVersion) {
        super(url, revision);
        this.appSessionId = appSessionId;
        this.collabModelVersion = collabModelVersion;
    }
}
