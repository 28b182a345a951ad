package com.fenlerel.connect.common.files;

/**
 * One backed-up file of a device, as Files.listBackupInfo pages them.
 */
public class BackupFileInfo {
}
