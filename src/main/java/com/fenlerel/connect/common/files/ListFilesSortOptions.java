package com.fenlerel.connect.common.files;

/**
 * Sort order of Files.listSortedFiles.
 */
public class ListFilesSortOptions {
}
