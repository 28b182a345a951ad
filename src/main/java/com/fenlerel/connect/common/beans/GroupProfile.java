/*
 * Models a group: its id, creator, name, and membership held both as an AccountProfile list and as
 * an id set. It also keeps activity timestamps, dates for states such as hidden, muted, cleared
 * and deleted, and the last GroupEventInfo. The String constructor parses a comma-separated spec
 * through getTestInfo to build a preset group with numbered members. maxActive scans a list of
 * groups for the latest lastActive.
 */
package com.fenlerel.connect.common.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupProfile implements Serializable {

    private static final long serialVersionUID = -9030045616810498681L;

    /**
     * Non-static, so each instance holds a reference to the enclosing GroupProfile; the String
     * constructor uses it only as a local value.
     */
    private class TestInfo {
        public final String accountPrefix;
        public final int accountCount;
        public final boolean isPersonal;

        public TestInfo(String accountPrefix, int accountCount, boolean isPersonal) {
            this.accountPrefix = accountPrefix;
            this.accountCount = accountCount;
            this.isPersonal = isPersonal;
        }
    }

    /**
     * Parses prefix, personal flag, count. A missing flag means not personal and a missing count
     * means 5 accounts; only the exact lowercase true sets personal. Example: "user,true,3" gives
     * prefix user, personal, 3 accounts. split drops trailing empty parts, so "user,," behaves
     * like "user". A non-numeric third part throws NumberFormatException.
     */
    private TestInfo getTestInfo(String x) {
        String[] split = x.split(",");
        String accountPrefix = split[0];
        boolean isPersonal = split.length >= 2 ? split[1].equals("true") : false;
        int accountCount = split.length >= 3 ? Integer.valueOf(split[2]) : 5;
        return new TestInfo(accountPrefix, accountCount, isPersonal);
    }

    /**
     * Builds members from the prefix plus 1, 2, and so on up to the count, and sets creator to the
     * prefix plus 1. totalMembers copies the count and memberIds stays empty. lastEvent receives
     * the whole spec string, not just the prefix. A count of 0 or less adds no members but still
     * sets creator.
     */
    public GroupProfile(String x) {
        id = 12345;
        created = new Date();
        TestInfo testInfo = getTestInfo(x);
        for (int i = 1; i <= testInfo.accountCount; i++) {
            members.add(new AccountProfile(testInfo.accountPrefix + i));
        }
        personal = testInfo.isPersonal;
        lastActive = new Date();
        newestEvent = new Date();
        totalMembers = testInfo.accountCount;
        creator = testInfo.accountPrefix + "1";
        numNewEvents = 2;
        lastEvent = new GroupEventInfo(x);
        name = "Test name";
    }

    public GroupProfile() {
    }

    private long id;
    private String creator;
    private Date created;
    private boolean personal;
    private String name;

    private String photoUrl;
    private Date lastActive;
    private Date newestEvent;
    private Date hidden;
    private AccountProfile addedByUnknown;
    private Date muted;
    private Date clearedContent;
    private Date deleted;
    /**
     * members, memberIds and totalMembers are separate fields; no code here keeps them in step, so
     * after setters totalMembers can differ from members.size().
     */
    private List<AccountProfile> members = new ArrayList<>();
    private int totalMembers;
    private int numNewEvents;

    private Set<String> memberIds = new HashSet<>();

    private GroupEventInfo lastEvent;

    private boolean dirty;

    private boolean firstTimeOpen;

    /**
     * Returns the latest non-null lastActive among the groups, or the epoch Date(0) when the list
     * is empty or no group has a date. before is strict, so a date at or before the epoch is never
     * chosen. The result is the group's own Date object. A null list or null element throws
     * NullPointerException.
     */
    public static Date maxActive(List<GroupProfile> groups) {
        Date max = new Date(0);
        for (GroupProfile group : groups) {
            Date lastActive = group.getLastActive();
            if (lastActive != null) {
                if (max.before(lastActive)) {
                    max = lastActive;
                }
            }
        }
        return max;
    }

    public AccountProfile getAddedByUnknown() {
        return addedByUnknown;
    }

    public Date getClearedContent() {
        return clearedContent;
    }

    public Date getDeleted() {
        return deleted;
    }

    public Date getMuted() {
        return muted;
    }

    public Date getNewestEvent() {
        return newestEvent;
    }

    public Date getCreated() {
        return created;
    }

    public String getCreator() {
        return creator;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isPersonal() {
        return personal;
    }

    public long getId() {
        return id;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public int getNumNewEvents() {
        return numNewEvents;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public Date getHidden() {
        return hidden;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isFirstTimeOpen() {
        return firstTimeOpen;
    }

    public void setAddedByUnknown(AccountProfile addedByUnknown) {
        this.addedByUnknown = addedByUnknown;
    }

    public void setClearedContent(Date clearedContent) {
        this.clearedContent = clearedContent;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public void setMuted(Date muted) {
        this.muted = muted;
    }

    public void setNewestEvent(Date newestEvent) {
        this.newestEvent = newestEvent;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void setFirstTimeOpen(boolean firstTimeOpen) {
        this.firstTimeOpen = firstTimeOpen;
    }

    public void setHidden(Date hidden) {
        this.hidden = hidden;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumNewEvents(int numNewEvents) {
        this.numNewEvents = numNewEvents;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setTotalMembers(int totalMembers) {
        this.totalMembers = totalMembers;
    }

    public Set<String> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<String> members) {
        this.memberIds = members;
    }

    public List<AccountProfile> getMembers() {
        return members;
    }

    public void setMembers(List<AccountProfile> members) {
        this.members = members;
    }

    public GroupEventInfo getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(GroupEventInfo lastEvent) {
        this.lastEvent = lastEvent;
    }

    @Override
    public String toString() {
        // Prints the id, a personal marker when set, then the members list through its toString.
        return getId() + (isPersonal() ? " (personal) " : "") + " " + getMembers();
    }
}
