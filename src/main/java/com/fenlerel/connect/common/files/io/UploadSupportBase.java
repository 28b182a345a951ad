/*
 * Declares an abstract class with no members, usable as a shared supertype.
 */
package com.fenlerel.connect.common.files.io;

public abstract class UploadSupportBase {
}
