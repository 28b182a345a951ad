package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

import java.util.UUID;

/**
 * Answer to a stream create: where and how to send the bytes (url, method, chunk size), and the
 * file id and revision to commit afterwards. headChanged tells that the file's head moved on.
 */
public class StreamCreateResponse {
    private FileId id;
    private String revisionId;
    private String url;
    private String method;
    private long chunk;
    private boolean headChanged;

    public StreamCreateResponse() {
    }

    /**
     * Sample for the api docs: data becomes the file key; the revision is a random UUID, the
     * bytes go by PUT in 16 mb chunks.
     */
    public StreamCreateResponse(String data) {
        this.id = new FileId(data);
        this.revisionId = UUID.randomUUID().toString();
        this.url = "https://signed-upload-url";
        this.method = "PUT";
        this.chunk = SizeUnit.mb.toBytes(16L);
    }

    public long getChunk() {
        return chunk;
    }

    public FileId getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The getter name keeps the field name headChanged for the bean property.
     */
    public boolean isHeadChanged() {
        return headChanged;
    }

    public void setChunk(long chunk) {
        this.chunk = chunk;
    }

    public void setHeadChanged(boolean headChanged) {
        this.headChanged = headChanged;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRevisionId(String revisionId) {
        this.revisionId = revisionId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "StreamCreateResponse{" +
                "id=" + id +
                ", revisionId='" + revisionId + '\'' +
                ", url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", chunk=" + chunk +
                ", headChanged=" + headChanged +
                '}';
    }
}
