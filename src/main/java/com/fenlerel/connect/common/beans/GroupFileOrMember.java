/*
 * Describes one entry in a group listing, either a member or a file, with when it was added and by
 * whom. Which of member and file is set tells the two kinds apart.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileInfo;

import java.util.Date;

public class GroupFileOrMember {

    /**
     * Builds the file kind: member stays null, while file, date and addedBy are filled.
     */
    public GroupFileOrMember(String x) {
        member = null;
        date = new Date();
        file = new FileInfo(x);
        addedBy = new AccountProfile(x);
    }

    public GroupFileOrMember() {
    }

    private AccountProfile member;
    private Date date;
    private FileInfo file;
    private AccountProfile addedBy;

    /**
     * Member kind: file stays null.
     */
    public GroupFileOrMember(AccountProfile member, Date date, AccountProfile addedBy) {
        this.member = member;
        this.date = date;
        this.addedBy = addedBy;
    }

    /**
     * File kind: member stays null. The two constructors differ only in the first parameter's
     * type, so passing a literal null there is ambiguous and needs a cast.
     */
    public GroupFileOrMember(FileInfo file, Date date, AccountProfile addedBy) {
        this.file = file;
        this.date = date;
        this.addedBy = addedBy;
    }

    public AccountProfile getAddedBy() {
        return addedBy;
    }

    public Date getDate() {
        return date;
    }

    public FileInfo getFile() {
        return file;
    }

    public AccountProfile getMember() {
        return member;
    }

    public void setAddedBy(AccountProfile addedBy) {
        this.addedBy = addedBy;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFile(FileInfo file) {
        this.file = file;
    }

    public void setMember(AccountProfile member) {
        this.member = member;
    }

    @Override
    public String toString() {
        return "GroupFileOrMember{" +
                "date=" + date +
                ", file=" + file +
                ", member=" + member +
                ", addedBy=" + addedBy +
                '}';
    }
}
