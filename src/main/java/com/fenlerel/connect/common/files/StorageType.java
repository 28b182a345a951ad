package com.fenlerel.connect.common.files;

/**
 * The backend storage a temporary file is kept in.
 */
public enum StorageType {
    bb
}
