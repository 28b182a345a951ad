package com.fenlerel.connect.common.files;

/**
 * How far a copy or move operation has come, as Files.progress returns it.
 */
public class FileOpProgress {
}
