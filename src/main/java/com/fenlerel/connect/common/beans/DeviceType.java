package com.fenlerel.connect.common.beans;

/**
 * The kind of device a plan counts separately.
 */
public enum DeviceType {
    mobile, desktop
}
