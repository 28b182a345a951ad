package com.fenlerel.connect.common.files;

/**
 * The account's storage, as Files.accountStorage returns it.
 */
public class FilesStorage {
}
