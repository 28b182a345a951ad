/*
 * Serializable record of how a file is shared: the access level given to the public, the share
 * link URL, and a flag for private sharing. It does not override equals or hashCode, so two
 * instances are equal only if they are the same object.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.ShareAccess;

import java.io.Serializable;

public class ShareDetails implements Serializable {

    private static final long serialVersionUID = -2410485772333129040L;
    public ShareDetails() {
    }
    public String getLinkUrl() {
        return linkUrl;
    }

    public ShareAccess getPublicAccess() {
        return publicAccess;
    }

    public boolean isPrivatelySharedWithAnyone() {
        return isPrivatelySharedWithAnyone;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setPrivatelySharedWithAnyone(boolean privatelySharedWithAnyone) {
        isPrivatelySharedWithAnyone = privatelySharedWithAnyone;
    }

    public void setPublicAccess(ShareAccess publicAccess) {
        this.publicAccess = publicAccess;
    }

    @Override
    public String toString() {
        return "ShareDetails{" +
                "publicAccess=" + publicAccess +
                ", linkUrl='" + linkUrl + '\'' +
                ", isPrivatelySharedWithAnyone=" + isPrivatelySharedWithAnyone +
                '}';
    }

    /**
     * Ignores its argument and sets fixed values: read public access, a constant link URL and the
     * private-sharing flag set to true.
     */
    public ShareDetails(String data) {
        this(ShareAccess.read, "https://share.example/sharelink/w/EXAMPLE_LINK_ID", true);
    }

    public ShareDetails(ShareAccess publicAccess, String linkUrl, boolean isPrivatelySharedWithAnyone) {
        this.publicAccess = publicAccess;
        this.linkUrl = linkUrl;
        this.isPrivatelySharedWithAnyone = isPrivatelySharedWithAnyone;
    }

    private ShareAccess publicAccess;
    private String linkUrl;
    /**
     * Because the field's name starts with "is", its accessors are isPrivatelySharedWithAnyone and
     * setPrivatelySharedWithAnyone, and bean-based tools such as Jackson expose it as the property
     * privatelySharedWithAnyone.
     */
    private boolean isPrivatelySharedWithAnyone;
}
