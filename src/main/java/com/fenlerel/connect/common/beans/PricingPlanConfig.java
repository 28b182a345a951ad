/*
 * Configures a pricing plan: a string id and product; name, description and features as
 * string-to-string maps; an account count; a storage size in bytes; a device limit map keyed by
 * DeviceType; and free-form metadata. All five maps start empty, so getters return non-null maps
 * unless a setter has stored null. Values are only held and returned, and no limit is checked
 * here.
 */
package com.fenlerel.connect.common.beans;

import java.util.HashMap;
import java.util.Map;

public class PricingPlanConfig {

    private String id;
    private String product;
    /**
     * Getters hand out these map objects themselves, so changes made through getName() and the
     * other map getters change this config.
     */
    private Map<String, String> name = new HashMap<>();
    private Map<String, String> description = new HashMap<>();
    private Map<String, String> features = new HashMap<>();

    /**
     * Boxed, so it stays null when unset, unlike storageInBytes, which reads 0.
     */
    private Integer numberOfAccounts;
    private long storageInBytes;
    /**
     * A device type with no entry yields null from get, not 0.
     */
    private Map<DeviceType, Integer> maximumDevices = new HashMap<>();
    private Map<String, String> metadata = new HashMap<>();

    public PricingPlanConfig() {
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public Map<String, String> getFeatures() {
        return features;
    }

    public String getId() {
        return id;
    }

    public Map<DeviceType, Integer> getMaximumDevices() {
        return maximumDevices;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public Map<String, String> getName() {
        return name;
    }

    public Integer getNumberOfAccounts() {
        return numberOfAccounts;
    }

    public String getProduct() {
        return product;
    }

    public long getStorageInBytes() {
        return storageInBytes;
    }

    public void setDescription(Map<String, String> description) {
        this.description = description;
    }

    public void setFeatures(Map<String, String> features) {
        this.features = features;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaximumDevices(Map<DeviceType, Integer> maximumDevices) {
        this.maximumDevices = maximumDevices;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public void setNumberOfAccounts(Integer numberOfAccounts) {
        this.numberOfAccounts = numberOfAccounts;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setStorageInBytes(long storageInBytes) {
        this.storageInBytes = storageInBytes;
    }

    /**
     * Prints every field, with each map shown through its own toString.
     */
    @Override
    public String toString() {
        return "PricingPlanConfig{" +
                "id='" + id + '\'' +
                ", product='" + product + '\'' +
                ", name=" + name +
                ", description=" + description +
                ", features=" + features +
                ", numberOfAccounts=" + numberOfAccounts +
                ", storageInBytes=" + storageInBytes +
                ", maximumDevices=" + maximumDevices +
                ", metadata=" + metadata +
                '}';
    }
}
