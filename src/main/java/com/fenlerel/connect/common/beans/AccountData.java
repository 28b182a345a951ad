package com.fenlerel.connect.common.beans;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A key/value item stored on the account, with the time of its last update.
 */
public class AccountData {
    private String key;
    private String value;
    private Date updated;

    public AccountData() {
    }

    /**
     * A sample item: the value is the key's, updated now.
     */
    public AccountData(String key) {
        this(key, "value of " + key, new Date());
    }

    public AccountData(String key, String value, Date updated) {
        this.key = key;
        this.value = value;
        this.updated = updated;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Date getUpdated() {
        return updated;
    }

    public static Map<String, AccountData> convertToMap(List<AccountData> items) {
        Map<String, AccountData> map = new HashMap<>();
        for (AccountData item : items) {
            map.put(item.getKey(), item);
        }
        return map;
    }
}
