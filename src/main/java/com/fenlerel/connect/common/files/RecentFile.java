/*
 * Records a file result together with its owner, a category, a date, how it was touched as a Type,
 * a favorite date and free-form string metadata.
 */
package com.fenlerel.connect.common.files;

import com.fenlerel.connect.common.beans.AccountProfile;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RecentFile {
    public enum Type {
        /**
         * Lower-case constants, so name() returns "opened", "modified" and "created" exactly as
         * written.
         */
        opened, modified, created
    }

    private FileResult result;

    private AccountProfile owner;
    private String category;
    private Date date;
    private Type type;
    /**
     * Holds a Date rather than a flag. The full constructor does not set it, so it stays null
     * until setFavorite.
     */
    private Date favorite;
    /**
     * Starts as an empty map for the no-arg constructor; the full constructor and setMetadata
     * replace it, possibly with null.
     */
    private Map<String, String> metadata = new HashMap<>();

    public RecentFile() {
    }

    public String getCategory() {
        return category;
    }

    public Date getDate() {
        return date;
    }

    public Date getFavorite() {
        return favorite;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public AccountProfile getOwner() {
        return owner;
    }

    public FileResult getResult() {
        return result;
    }

    public Type getType() {
        return type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFavorite(Date favorite) {
        this.favorite = favorite;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setOwner(AccountProfile owner) {
        this.owner = owner;
    }

    public void setResult(FileResult result) {
        this.result = result;
    }

    public void setType(Type type) {
        this.type = type;
    }


    /**
     * Sets every field but favorite, storing the metadata map itself rather than a copy.
     */
    public RecentFile(FileResult result, AccountProfile owner, String category, Date date, Type type, Map<String, String> metadata) {
        this.result = result;
        this.owner = owner;
        this.category = category;
        this.date = date;
        this.type = type;
        this.metadata = metadata;
    }
}
