package com.fenlerel.connect.common.files;

/**
 * Sort, filter (name substring or extensions) and paging of the Files shared-file lists.
 */
public class ListSharedFilesRequest {
}
