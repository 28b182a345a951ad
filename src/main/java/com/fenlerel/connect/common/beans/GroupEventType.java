package com.fenlerel.connect.common.beans;

/**
 * What happened in a group (see GroupEventInfo.toShortString).
 */
public enum GroupEventType {
    accountsAdded, accountsRemoved, filesAdded, filesRemoved, message
}
