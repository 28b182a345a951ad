/*
 * Holds one reseller record: a numeric id, name, email, a string-to-string meta map, creation,
 * deactivation and last-edit dates, the editor, and a nullable hasAnyReferences flag. There are
 * three constructors. The empty one only creates the meta map, the one-String one fills sample
 * values, and the full one copies every argument as given. Getters and setters then read or
 * replace single fields.
 */
package com.fenlerel.connect.common.beans;

import com.fenlerel.connect.common.io.Example;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@Example
public class PartnerResellerProfile {
    private long id;
    private String name;
    private String email;
    private Date created;
    private Map<String, String> meta;
    private Date deactivated;
    private Boolean hasAnyReferences;
    private Date lastEdit;
    private String editor;

    /**
     * Only meta is set, so getMeta() returns an empty mutable map rather than null; every other
     * reference field starts null and id starts at 0.
     */
    public PartnerResellerProfile() {
        this.meta = new HashMap<>();
    }

    /**
     * The argument is not read. The id is Math.random() in [0, 1) scaled by Long.MAX_VALUE and
     * truncated, so it is non-negative and differs between calls; created is the time of
     * construction.
     */
    public PartnerResellerProfile(String dummy) {
        meta = new HashMap<>();
        id = (long) (Math.random() * Long.MAX_VALUE);
        name = "Reseller 1";
        email = "email@reseller.example";
        created = new Date();
        meta.put("address", "address");
        meta.put("phone", "phone");
        meta.put("contact", "contact");
    }

    /**
     * meta is stored as passed, so a null argument leaves getMeta() returning null instead of an
     * empty map.
     */
    public PartnerResellerProfile(long id, String name, String email, Date created, Map<String, String> meta, Date deactivated, Boolean hasAnyReferences, Date lastEdit, String editor) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.created = created;
        this.meta = meta;
        this.deactivated = deactivated;
        this.hasAnyReferences = hasAnyReferences;
        this.lastEdit = lastEdit;
        this.editor = editor;
    }

    public Date getCreated() {
        return created;
    }

    public Date getDeactivated() {
        return deactivated;
    }

    public String getEditor() {
        return editor;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getHasAnyReferences() {
        return hasAnyReferences;
    }

    public long getId() {
        return id;
    }

    public Date getLastEdit() {
        return lastEdit;
    }

    public Map<String, String> getMeta() {
        return meta;
    }

    public String getName() {
        return name;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setDeactivated(Date deactivated) {
        this.deactivated = deactivated;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHasAnyReferences(Boolean hasAnyReferences) {
        this.hasAnyReferences = hasAnyReferences;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastEdit(Date lastEdit) {
        this.lastEdit = lastEdit;
    }

    public void setMeta(Map<String, String> meta) {
        this.meta = meta;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Prints id, name, email, created and meta only; the deactivation, reference, last-edit and
     * editor fields are left out.
     */
    @Override
    public String toString() {
        return "PartnerResellerProfile{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", created=" + created +
                ", meta=" + meta +
                '}';
    }
}
