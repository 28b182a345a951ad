package com.fenlerel.connect.common.files;

/**
 * Which stream of a file revision is meant: the file's content or its thumbnail.
 */
public enum DataType {
    file, thumb
}
