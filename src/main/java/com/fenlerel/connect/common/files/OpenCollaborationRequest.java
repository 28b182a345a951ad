/*
 * Describes a request to open a file in a collaboration session: which file and revision, in which
 * Mode, at what time and under which collaboration model version.
 */
package com.fenlerel.connect.common.files;

import java.util.UUID;

public class OpenCollaborationRequest {

    private FileId id;

    private String revision;

    private Mode mode;

    /**
     * Boxed so it can be absent; the String constructor fills it with epoch milliseconds from
     * System.currentTimeMillis.
     */
    private Long timestamp;

    /**
     * Boxed, so null means no version was given.
     */
    private Integer collabModelVersion;

    public OpenCollaborationRequest() {
    }

    public Integer getCollabModelVersion() {
        return collabModelVersion;
    }

    public FileId getId() {
        return id;
    }

    public Mode getMode() {
        return mode;
    }

    public String getRevision() {
        return revision;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setCollabModelVersion(Integer collabModelVersion) {
        this.collabModelVersion = collabModelVersion;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public enum Mode {
        Document,
        Spreadsheet,
        Presentation,
        PDF
    }

    /**
     * The argument is ignored. Each call draws new random UUIDs for both parts of the id and for
     * the revision, and sets Document mode, the current time and model version 2.
     */
    public OpenCollaborationRequest(String anyValue) {
        this.id = new FileId(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        this.revision = UUID.randomUUID().toString();
        this.mode = Mode.Document;
        this.timestamp = System.currentTimeMillis();
        this.collabModelVersion = 2;
    }

    public OpenCollaborationRequest(FileId id, String revision, Mode mode, Long timestamp, Integer collabModelVersion) {
        this.id = id;
        this.revision = revision;
        this.mode = mode;
        this.timestamp = timestamp;
        this.collabModelVersion = collabModelVersion;
    }
}
