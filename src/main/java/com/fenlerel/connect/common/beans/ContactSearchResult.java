/*
 * Pairs a search hit's AccountProfile and GroupProfile with the ContactSearchSection it is listed
 * under.
 */
package com.fenlerel.connect.common.beans;

public class ContactSearchResult {
    private ContactSearchSection section;
    private AccountProfile account;
    private GroupProfile group;

    public ContactSearchResult() {
    }

    public AccountProfile getAccount() {
        return account;
    }

    public GroupProfile getGroup() {
        return group;
    }

    public ContactSearchSection getSection() {
        return section;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setGroup(GroupProfile group) {
        this.group = group;
    }

    /**
     * Returns this, so a result built by the two-argument constructor can get its section in the
     * same expression; the other setters return void.
     */
    public ContactSearchResult setSection(ContactSearchSection section) {
        this.section = section;
        return this;
    }

    @Override
    public String toString() {
        return "ContactSearchResult{" +
                "account=" + account +
                ", group=" + group +
                '}';
    }

    /**
     * Leaves section null until setSection is called.
     */
    public ContactSearchResult(AccountProfile account, GroupProfile group) {
        this.account = account;
        this.group = group;
    }
}
