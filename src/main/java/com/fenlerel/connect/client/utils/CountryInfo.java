/*
 * Country record pairing a numeric code with an ISO string. Jackson reads and writes it through
 * the annotated "code" and "iso" accessors, using the no-argument constructor.
 */
package com.fenlerel.connect.client.utils;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CountryInfo implements Comparable<CountryInfo> {

    private int code;
    private String iso;

    public CountryInfo() {
    }

    @JsonProperty("code")
    public int getCode() {
        return code;
    }

    @JsonProperty("iso")
    public String getIso() {
        return iso;
    }

    @JsonProperty("code")
    public void setCode(int code) {
        this.code = code;
    }

    @JsonProperty("iso")
    public void setIso(String iso) {
        this.iso = iso;
    }

    public CountryInfo(String iso, int code) {
        this.iso = iso;
        this.code = code;
    }

    @Override
    public int compareTo(@NonNull CountryInfo o) {
        // Orders by iso string lexicographically; a null iso on this object throws
        // NullPointerException.
        return iso.compareTo(o.iso);
    }
}
