package com.fenlerel.connect.common.files;

/**
 * Where a file's binary lies in the storage buckets, as Files.listFilesPath and listDirPaths
 * return it; directories come with an empty path.
 */
public class FilePath {
    private FileId id;
    private String path;

    public FilePath() {
    }

    /**
     * Sample for the api docs; example is not read.
     */
    public FilePath(String example) {
        this.id = new FileId("");
        this.path = "gs://<bucket>/<drive>/<filekey>/<revision>/file";
    }

    public FileId getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return "FilePath{" +
                "id=" + id +
                ", path='" + path + '\'' +
                '}';
    }
}
