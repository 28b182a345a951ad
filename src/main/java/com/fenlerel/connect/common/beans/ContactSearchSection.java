package com.fenlerel.connect.common.beans;

/**
 * The section of the contact search a ContactSearchResult was found under. The code names no
 * values.
 */
public enum ContactSearchSection {
}
