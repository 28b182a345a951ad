package com.fenlerel.connect.common.io;

/**
 * The server asked to retry the call a moment later.
 */
public class ServerRetryException extends RuntimeException {
}
