package com.fenlerel.connect.common.files;

/**
 * A Pager that also carries the server's timestamp (see Files.listBackupInfo).
 */
public class PagerWithTimestamp<T> extends Pager<T> {
}
