package com.fenlerel.connect.common.files;

import java.util.UUID;

/**
 * A file or directory as the files api returns it: its id plus the revision now at its head.
 */
public class FileResult extends FileId {
    private static final long serialVersionUID = 1L;

    private String headRevision;

    public FileResult() {
    }

    /**
     * Sample for the api docs: data becomes the key, and the head revision is a random UUID.
     */
    public FileResult(String data) {
        super(data);
        this.headRevision = UUID.randomUUID().toString();
    }

    public String getHeadRevision() {
        return headRevision;
    }

    public void setHeadRevision(String headRevision) {
        this.headRevision = headRevision;
    }

    @Override
    public String toString() {
        return "FileResult{" +
                "headRevision='" + headRevision + '\'' +
                ", id=" + super.toString() +
                '}';
    }
}
