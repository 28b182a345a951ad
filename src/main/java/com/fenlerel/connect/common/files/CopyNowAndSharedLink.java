package com.fenlerel.connect.common.files;

/**
 * The copy made by Files.copyNowAndShare together with its shared link.
 */
public class CopyNowAndSharedLink {
}
