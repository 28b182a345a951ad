/*
 * Records one share access level together with a Date, and is serializable and compared by value.
 * equals and hashCode both use access and date, so two instances holding the same pair act as the
 * same key in hash-based sets and maps.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.ShareAccess;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class ShareAccessDetails implements Serializable {

    private static final long serialVersionUID = 4648542010186912674L;
    private ShareAccess access;

    public ShareAccessDetails() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a base instance.
        if (o == null || getClass() != o.getClass()) return false;
        ShareAccessDetails that = (ShareAccessDetails)o;
        return access == that.access && Objects.equals(date, that.date);
    }

    public ShareAccess getAccess() {
        return access;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int hashCode() {
        return Objects.hash(access, date);
    }

    public void setAccess(ShareAccess access) {
        this.access = access;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "ActualAccess{" +
                "access=" + access +
                ", date=" + date +
                '}';
    }

    /**
     * Ignores its argument and builds a record with read access, dated at the moment of
     * construction.
     */
    public ShareAccessDetails(String data) {
        this(ShareAccess.read, new Date());
    }

    public ShareAccessDetails(ShareAccess access, Date date) {
        this.access = access;
        this.date = date;
    }

    private Date date;
}
