/*
 * Serializable record pairing an account with the access level granted to it and a Date. The
 * constructors and setters store values without checking them, so any field may be null.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ShareAccess;

import java.io.Serializable;
import java.util.Date;

public class ShareeDetails implements Serializable {

    private static final long serialVersionUID = 7002028280694077857L;

    public ShareeDetails() {
    }

    public ShareAccess getAccess() {
        return access;
    }

    public AccountProfile getAccount() {
        return account;
    }

    public Date getDate() {
        return date;
    }

    public void setAccess(ShareAccess access) {
        this.access = access;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "ShareeDetails{" +
                "account=" + account +
                ", access=" + access +
                ", date=" + date +
                '}';
    }

    /**
     * Ignores its argument and builds an entry for an AccountProfile created from the string
     * "test", with read access, dated at the moment of construction.
     */
    public ShareeDetails(String data) {
        this(new AccountProfile("test"), ShareAccess.read, new Date());
    }

    public ShareeDetails(AccountProfile account, ShareAccess access, Date date) {
        this.account = account;
        this.access = access;
        this.date = date;
    }

    private AccountProfile account;
    private ShareAccess access;
    private Date date;
}
