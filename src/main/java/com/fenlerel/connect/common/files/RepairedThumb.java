/*
 * Reports a thumbnail path and a Status for one repaired thumbnail.
 */
package com.fenlerel.connect.common.files;

public class RepairedThumb {
    public enum Status {
        REGENERATED,

        NOT_AFFECTED,

        RETRY_ERROR,

        DO_NOT_RETRY_ERROR
    }

    private String path;

    /**
     * One of the four Status values, or null after the no-arg constructor.
     */
    private Status status;

    public RepairedThumb() {
    }

    public String getPath() {
        return path;
    }

    public Status getStatus() {
        return status;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The argument is ignored; it sets a fixed templated path and REGENERATED.
     */
    public RepairedThumb(String anyParam) {
        this.path = "gs://<bucket>/<drive>/< file>/<revision>/file";
        this.status = Status.REGENERATED;
    }

    public RepairedThumb(String path, Status status) {
        this.path = path;
        this.status = status;
    }
}
