package com.fenlerel.connect.common.files;

/**
 * The copy job of Files.copyAndShare together with the shared link of the copy.
 */
public class CopyJobAndSharedLink {
}
