package com.fenlerel.connect.common.files;

/**
 * The metadata and thumbnails generated for a file, sent by Files.autoMetaAndThumbsGenerated.
 */
public class AutoMetaAndThumbs {
}
