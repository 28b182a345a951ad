package com.fenlerel.connect.common.files;

/**
 * A file together with one of its revisions, as Files.fileRevisionResult returns it.
 */
public class FileRevisionResult {
}
