package com.fenlerel.connect.common.testbeans;

/**
 * Where a simulated test process stands (see TestStatus). The code names no values.
 */
public enum Status {
}
