package com.fenlerel.connect.common.beans;

/**
 * The access a share grants to a file.
 */
public enum ShareAccess {
    read
}
