package com.fenlerel.connect.common.files;

/**
 * A file marked as favorite, as Files.listFavorites pages them.
 */
public class FavoriteFileResult extends FileResult {
    private static final long serialVersionUID = 1L;
}
