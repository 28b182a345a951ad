package com.fenlerel.connect.common.files;

import java.io.Serializable;

/**
 * Names a file or directory on the server: the owning account and the entry's key. parent and name
 * are optional. A directory "root" has the account and a null (or empty) key.
 */
public class FileId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String account;
    private String key;
    private FileId parent;
    private String name;

    public FileId() {
    }

    public FileId(String key) {
        this.key = key;
    }

    public FileId(String account, String key) {
        this.account = account;
        this.key = key;
    }

    public FileId(String account, String key, FileId parent, String name) {
        this.account = account;
        this.key = key;
        this.parent = parent;
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public FileId getParent() {
        return parent;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParent(FileId parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        return "FileId{" +
                "account='" + account + '\'' +
                ", key='" + key + '\'' +
                ", parent=" + parent +
                ", name='" + name + '\'' +
                '}';
    }
}
