/*
 * Holds a file id together with a URL string and an optional size in a mutable bean whose toString
 * lists all three.
 */
package com.fenlerel.connect.common.files;

public class FileUrl {

    private FileId id;
    private String url;
    /**
     * Boxed, so null stands for an unknown size.
     */
    private Long size;

    public FileUrl() {
    }

    public FileId getId() {
        return id;
    }

    public Long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FileUrl{");
        sb.append("id=").append(id);
        sb.append(", url='").append(url).append('\'');
        sb.append(", size=").append(size);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The argument is ignored; id and url get fixed values and size stays null.
     */
    public FileUrl(String example) {
        this.id = new FileId("");
        this.url = "http://link-to-google-cloud-storage/path/to/binary";
    }

    public FileUrl(FileId id, String url, Long size) {
        this.id = id;
        this.url = url;
        this.size = size;
    }
}
