package com.fenlerel.connect.common.exceptions;

/**
 * A database query on the server ran out of time.
 */
public class SqlTimeoutRuntimeException extends RuntimeException {
}
