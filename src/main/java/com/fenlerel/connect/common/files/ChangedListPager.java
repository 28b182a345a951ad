package com.fenlerel.connect.common.files;

/**
 * A Pager of the entries changed since the last-update date the list call was given.
 */
public class ChangedListPager<T> extends Pager<T> {
}
