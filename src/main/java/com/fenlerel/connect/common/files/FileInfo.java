package com.fenlerel.connect.common.files;

/**
 * A file shared in a group, as GroupFileOrMember holds it.
 */
public class FileInfo {

    public FileInfo() {
    }

    /**
     * Sample for the api docs; example is not read.
     */
    public FileInfo(String example) {
    }
}
