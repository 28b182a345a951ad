/*
 * Describes one stored revision of a file: identity, creation and modification dates, creator,
 * size, two hashes, content type, a thumbnail flag and an index. It is a plain mutable bean with a
 * full constructor and a String constructor that fills fixed or freshly generated values. Account
 * and device details travel in the attached RevisionMetadata.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.util.SizeUnit;

import java.util.Date;
import java.util.UUID;

public class Revision {
    private String id;
    private Date created;

    private String creator;

    /**
     * Primitive, so it reads 0 when never set.
     */
    private long size;

    private String hash;
    private String md5;

    private String contentType;
    /**
     * Its accessor is isHasThumb, so the bean property derived from it is named "hasThumb".
     */
    private boolean hasThumb;
    /**
     * Boxed, so null can mean no index.
     */
    private Integer idx;

    private Date modified;

    private RevisionMetadata metadata;

    public Revision() {
    }

    public String getContentType() {
        return contentType;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getHash() {
        return hash;
    }

    public String getId() {
        return id;
    }

    public Integer getIdx() {
        return idx;
    }

    public String getMd5() {
        return md5;
    }

    public RevisionMetadata getMetadata() {
        return metadata;
    }

    public Date getModified() {
        return modified;
    }

    public long getSize() {
        return size;
    }

    public boolean isHasThumb() {
        return hasThumb;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setHasThumb(boolean hasThumb) {
        this.hasThumb = hasThumb;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdx(Integer idx) {
        this.idx = idx;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setMetadata(RevisionMetadata metadata) {
        this.metadata = metadata;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * hash and md5 are not printed, so two revisions that print alike may still differ in their
     * hashes.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Revision{");
        sb.append("id='").append(id).append('\'');
        sb.append(", created=").append(created);
        sb.append(", creator='").append(creator).append('\'');
        sb.append(", size=").append(size);
        sb.append(", contentType='").append(contentType).append('\'');
        sb.append(", hasThumb=").append(hasThumb);
        sb.append(", idx=").append(idx);
        sb.append(", modified=").append(modified);
        sb.append(", metadata=").append(metadata);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Stores metadata as given. Unlike RevisionMetadata's two-argument constructor, nothing here
     * normalizes it.
     */
    public Revision(String id, Date created, String creator, long size, String hash, String md5, String contentType, boolean hasThumb, Integer idx, Date modified, RevisionMetadata metadata) {
        this.id = id;
        this.created = created;
        this.creator = creator;
        this.size = size;
        this.hash = hash;
        this.md5 = md5;
        this.contentType = contentType;
        this.hasThumb = hasThumb;
        this.idx = idx;
        this.modified = modified;
        this.metadata = metadata;
    }

    /**
     * Passes the argument on only to RevisionMetadata. id is a new random UUID, created is the
     * current time and size is one megabyte as converted by SizeUnit.mb; hash, md5, idx and
     * modified stay null.
     */
    public Revision(String anyParameter) {
        this.id = UUID.randomUUID().toString();
        this.created = new Date();
        this.creator = "user@test.example";
        this.size = SizeUnit.mb.toBytes(1L);
        this.contentType = "image/jpg";
        this.hasThumb = false;
        this.metadata = new RevisionMetadata(anyParameter);
    }
}
