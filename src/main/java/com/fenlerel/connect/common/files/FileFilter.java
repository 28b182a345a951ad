package com.fenlerel.connect.common.files;

/**
 * Narrows a search or bin listing: a name substring or a list of extensions (see Files.listSharedByMe).
 */
public class FileFilter {
}
