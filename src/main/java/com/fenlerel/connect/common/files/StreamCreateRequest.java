/*
 * Holds the parameters of one upload-stream request as a mutable bean, with a getter and a setter
 * for each of its thirteen fields. Callers build it with the empty constructor and set what they
 * need, or take the sample constructor's ready-made text file request. Object fields left unset
 * stay null, while the two boolean flags default to false.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.api.Files;

/**
 * Asks the server for an upload stream: which stream (type) of which file (id, or parent and
 * name), with the content type, size and naming and sharing options of the new revision.
 */
public class StreamCreateRequest {
    private DataType type;
    private FileId id;
    private String revision;
    private FileId parent;
    private String name;
    private String description;
    private String contentType;
    /**
     * As a primitive it cannot be left out: unset means false.
     */
    private boolean allowIdxRename;
    private Files.DeduplicateStrategy strategy;
    /**
     * Unset means false here too, unlike the boxed fields that stay null.
     */
    private boolean resetSharing;
    /**
     * Boxed, so it stays null when unset.
     */
    private Long revsGen;
    private String publicShareAccess;
    /**
     * Boxed, so it stays null (not sent) when the size is unknown.
     */
    private Long fileSize;

    /**
     * Every object field starts null and both flags start false.
     */
    public StreamCreateRequest() {
    }

    /**
     * Sample for the api docs: a file stream of the file with key id.
     */
    public StreamCreateRequest(String id) {
        // Parent, revision, strategy and fileSize stay null, and both flags stay false.
        this.type = DataType.file;
        // FileId(String) sets only the key, so the account and parent are null.
        this.id = new FileId(id);
        this.name = "file.txt";
        this.contentType = "text/plain";
    }

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public FileId getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FileId getParent() {
        return parent;
    }

    public String getPublicShareAccess() {
        return publicShareAccess;
    }

    public String getRevision() {
        return revision;
    }

    public Long getRevsGen() {
        return revsGen;
    }

    public Files.DeduplicateStrategy getStrategy() {
        return strategy;
    }

    public DataType getType() {
        return type;
    }

    public boolean isAllowIdxRename() {
        return allowIdxRename;
    }

    public boolean isResetSharing() {
        return resetSharing;
    }

    public void setAllowIdxRename(boolean allowIdxRename) {
        this.allowIdxRename = allowIdxRename;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setId(FileId id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(FileId parent) {
        this.parent = parent;
    }

    public void setPublicShareAccess(String publicShareAccess) {
        this.publicShareAccess = publicShareAccess;
    }

    public void setResetSharing(boolean resetSharing) {
        this.resetSharing = resetSharing;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setRevsGen(Long revsGen) {
        this.revsGen = revsGen;
    }

    public void setStrategy(Files.DeduplicateStrategy strategy) {
        this.strategy = strategy;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Leaves out description, allowIdxRename, resetSharing, revsGen and publicShareAccess. The
        // id and parent print through FileId.toString, which also prints each parent in the chain.
        return "StreamCreateRequest{" +
                "type=" + type +
                ", id=" + id +
                ", revision='" + revision + '\'' +
                ", parent=" + parent +
                ", name='" + name + '\'' +
                ", contentType='" + contentType + '\'' +
                ", strategy=" + strategy +
                ", fileSize=" + fileSize +
                '}';
    }
}
