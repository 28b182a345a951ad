package com.fenlerel.connect.common.files;

/**
 * A thumbnail of a file revision, as Files.getThumb returns it.
 */
public class ThumbResult {
}
