/*
 * Extends FileResult with share information: the owning account, the date the file was shared with
 * the current user, and a resolved access level. toString appends the superclass string, so the
 * inherited fields appear in the output as well.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;
import com.fenlerel.connect.common.beans.ShareAccess;

import java.io.Serializable;
import java.util.Date;

public class SharedFileResult extends FileResult implements Serializable {

    private static final long serialVersionUID = -5768006338959949564L;

    public SharedFileResult() {
    }
    public AccountProfile getOwner() {
        return owner;
    }

    public ShareAccess getResolvedShareAccess() {
        return resolvedShareAccess;
    }

    public Date getSharedWithMeDate() {
        return sharedWithMeDate;
    }

    public void setOwner(AccountProfile owner) {
        this.owner = owner;
    }

    public void setResolvedShareAccess(ShareAccess resolvedShareAccess) {
        this.resolvedShareAccess = resolvedShareAccess;
    }

    public void setSharedWithMeDate(Date sharedWithMeDate) {
        this.sharedWithMeDate = sharedWithMeDate;
    }

    @Override
    public String toString() {
        return "SharedFileResult{" +
                "owner=" + owner +
                ", sharedWithMeDate=" + sharedWithMeDate +
                ", resolvedShareAccess=" + resolvedShareAccess +
                ", super=" + super.toString() + '}';
    }

    /**
     * Passes the same argument to the FileResult constructor and to AccountProfile to build the
     * owner, then sets the shared date to the current time. resolvedShareAccess is left null.
     */
    public SharedFileResult(String data) {
        super(data);
        owner = new AccountProfile(data);
        sharedWithMeDate = new Date();
    }

    private AccountProfile owner;
    private Date sharedWithMeDate;
    private ShareAccess resolvedShareAccess;
}
