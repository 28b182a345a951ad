package com.fenlerel.connect.common.fc;

/**
 * Where a conversion stands.
 */
public enum FileConvertStatusType {
    error
}
