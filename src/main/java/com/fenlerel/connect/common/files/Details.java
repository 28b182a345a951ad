package com.fenlerel.connect.common.files;

/**
 * Details of one file, as Files.details and Files.readSharedLink return them.
 */
public class Details {

    public Details() {
    }

    /**
     * Sample for the api docs; example is not read.
     */
    public Details(String example) {
    }
}
