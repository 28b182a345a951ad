/*
 * Mutable request holding a FileId, a revision string and a change index, with no validation and
 * no defaults. changeIndex is a boxed Integer, so a missing value stays null instead of becoming
 * 0, and callers must handle null before unboxing it.
 */
package com.fenlerel.connect.common.files;

public class StreamCommitCollaborationRequest {

    public StreamCommitCollaborationRequest() {
    }

    public Integer getChangeIndex() {
        return changeIndex;
    }

    public FileId getId() {
        return id;
    }

    public String getRevision() {
        return revision;
    }

    public void setChangeIndex(Integer changeIndex) {
        this.changeIndex = changeIndex;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String toString() {
        return "StreamCommitCollaborationRequest{" +
                "id=" + id +
                ", revision='" + revision + '\'' +
                ", changeIndex=" + changeIndex +
                '}';
    }

    public StreamCommitCollaborationRequest(FileId id, String revision, Integer changeIndex) {
        this.id = id;
        this.revision = revision;
        this.changeIndex = changeIndex;
    }

    private FileId id;
    private String revision;
    private Integer changeIndex;
}
