package com.fenlerel.connect.common.files;

/**
 * Sort, filter and paging of Files.listFavorites.
 */
public class FlatSearchRequest {
}
