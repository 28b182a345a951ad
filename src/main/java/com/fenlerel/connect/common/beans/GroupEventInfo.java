/*
 * Records one event in a group: which group and event, who triggered it, when, and its
 * GroupEventType. It also holds the type-specific details: affected accounts, affected files with
 * their access and stream status, a message, and free-form payload and metadata maps. It and
 * GroupFileInfo implement Serializable with fixed serialVersionUIDs, so the field set is part of
 * the serialized form. toShortString picks which detail to summarise from the type, while toString
 * prints collection sizes rather than contents.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.files.FileResult;
import com.fenlerel.connect.common.files.StreamStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupEventInfo implements Serializable {

    /**
     * Fills fixed values for a filesAdded event stamped with the current time. files stays empty,
     * so toShortString on this instance gives filesAdded 0.
     */
    public GroupEventInfo(String x) {
        groupId = 2;
        eventId = 1;
        accountId = "account1@mail.example";
        account = new AccountProfile(x);
        type = GroupEventType.filesAdded;
        date = new Date();
    }

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -3505506057481227520L;
    private long groupId;
    private long eventId;
    private String accountId;
    private AccountProfile account;
    private Date date;
    private Date removed;
    private GroupEventType type;
    private String message;
    /**
     * The collections start empty, so toShortString and toString can call size on a
     * default-constructed event. Setting them to null makes those calls throw
     * NullPointerException.
     */
    private List<AccountProfile> accounts = new ArrayList<>();
    private List<GroupFileInfo> files = new ArrayList<>();
    private Map<String, String> payload = new HashMap<>();
    private Map<String, String> metadata = new HashMap<>();

    /**
     * One file attached to an event, with its access string and StreamStatus. Java serialization
     * of the event succeeds only if these field values are serializable too.
     */
    public static class GroupFileInfo implements Serializable {
        private static final long serialVersionUID = -2661513106516594970L;
        private FileResult file;
        private String access;
        private StreamStatus status;

        public GroupFileInfo() {
        }

        public String getAccess() {
            return access;
        }

        public FileResult getFile() {
            return file;
        }

        public StreamStatus getStatus() {
            return status;
        }

        public void setAccess(String access) {
            this.access = access;
        }

        public void setFile(FileResult file) {
            this.file = file;
        }

        public void setStatus(StreamStatus status) {
            this.status = status;
        }

        public GroupFileInfo(FileResult file, String access, StreamStatus status) {
            this.file = file;
            this.access = access;
            this.status = status;
        }
    }

    public GroupEventInfo() {
    }

    public AccountProfile getAccount() {
        return account;
    }

    public String getAccountId() {
        return accountId;
    }

    public List<AccountProfile> getAccounts() {
        return accounts;
    }

    public Date getDate() {
        return date;
    }

    public long getEventId() {
        return eventId;
    }

    public List<GroupFileInfo> getFiles() {
        return files;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, String> getPayload() {
        return payload;
    }

    public Date getRemoved() {
        return removed;
    }

    public GroupEventType getType() {
        return type;
    }

    public void setAccount(AccountProfile account) {
        this.account = account;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAccounts(List<AccountProfile> accounts) {
        this.accounts = accounts;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setFiles(List<GroupFileInfo> files) {
        this.files = files;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

    public void setRemoved(Date removed) {
        this.removed = removed;
    }

    public void setType(GroupEventType type) {
        this.type = type;
    }

    /**
     * Returns a short label. Account events append the number of accounts, file events the number
     * of files, and a message event appends the message text; any other type prints only its name.
     * Example: filesRemoved with three files gives filesRemoved 3.
     */
    public String toShortString() {
        if (type == null) {
            return "no type";
        }
        // A switch on a null enum throws NullPointerException, which the check above prevents.
        switch (type) {
            case accountsAdded:
            case accountsRemoved:
                return type + " " + getAccounts().size();
            case filesAdded:
            case filesRemoved:
                return type + " " + getFiles().size();
            case message:
                return type + " " + getMessage();
        }
        // Reached by every type that has no case above.
        return type.toString();
    }

    @Override
    public String toString() {
        return "GroupEventInfo{" +
                "type=" + type +
                ", date=" + date +
                ", accountId='" + accountId + '\'' +
                ", account=" + account +
                ", accounts=" + accounts.size() +
                ", files=" + files.size() +
                '}';
    }
}
