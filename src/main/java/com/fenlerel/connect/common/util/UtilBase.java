/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.fenlerel.connect.common.util;

public abstract class UtilBase {}
