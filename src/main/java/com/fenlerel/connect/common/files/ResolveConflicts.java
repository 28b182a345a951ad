package com.fenlerel.connect.common.files;

/**
 * What a copy does when the destination already holds the name. The code names no values.
 */
public enum ResolveConflicts {
}
