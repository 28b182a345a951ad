package com.fenlerel.connect.common.files;

/**
 * A shorter FileResult, as FilesSync.listAll pages them.
 */
public class FileResultLite {
}
