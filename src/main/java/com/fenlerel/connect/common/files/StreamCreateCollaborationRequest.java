/*
 * Mutable request for creating a collaboration, holding a FileId, a revision, a content type, a
 * session string and a change index. Apart from the String-argument constructor it sets no
 * defaults, and changeIndex is a boxed Integer that may be null.
 */
package com.fenlerel.connect.common.files;

public class StreamCreateCollaborationRequest {

    public StreamCreateCollaborationRequest() {
    }

    public Integer getChangeIndex() {
        return changeIndex;
    }

    public String getContentType() {
        return contentType;
    }

    public FileId getFileId() {
        return fileId;
    }

    public String getRevision() {
        return revision;
    }

    public String getSession() {
        return session;
    }

    public void setChangeIndex(Integer changeIndex) {
        this.changeIndex = changeIndex;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFileId(FileId fileId) {
        this.fileId = fileId;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setSession(String session) {
        this.session = session;
    }

    @Override
    public String toString() {
        return "StreamCreateCollaborationRequest{" +
                "fileId=" + fileId +
                ", revision='" + revision + '\'' +
                ", contentType='" + contentType + '\'' +
                ", session='" + session + '\'' +
                ", changeIndex=" + changeIndex +
                '}';
    }

    /**
     * Ignores its argument and fills every field with new values: a FileId built from two random
     * UUID strings, a random revision and a random session, content type text/plain and change
     * index 0. Each call therefore produces different identifiers.
     */
    public StreamCreateCollaborationRequest(String data) {
        this.fileId = new FileId(java.util.UUID.randomUUID().toString(), java.util.UUID.randomUUID().toString());
        this.revision = java.util.UUID.randomUUID().toString();
        this.contentType = "text/plain";
        this.session = java.util.UUID.randomUUID().toString();
        this.changeIndex = 0;
    }

    /**
     * Stores each argument unchanged, including nulls.
     */
    public StreamCreateCollaborationRequest(FileId fileId, String revision, String contentType, String session, Integer changeIndex) {
        this.fileId = fileId;
        this.revision = revision;
        this.contentType = contentType;
        this.session = session;
        this.changeIndex = changeIndex;
    }

    private FileId fileId;
    private String revision;
    private String contentType;
    private String session;
    private Integer changeIndex;
}
