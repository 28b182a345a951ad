package com.fenlerel.connect.common.files;

/**
 * State of an upload stream, set by Files.streamUpdateStatus. The code names no values.
 */
public enum StreamStatus {
}
