/*
 * A mutable pair of a process id and a Status. Both fields can be set after the no-argument
 * constructor runs, and toString prints them for logging.
 */
package com.fenlerel.connect.common.testbeans;

public class TestStatus {
    private String processId;
    private Status status;

    public TestStatus() {
    }

    public TestStatus(String processId, Status status) {
        this.processId = processId;
        this.status = status;
    }

    public String getProcessId() {
        return processId;
    }

    public Status getStatus() {
        return status;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Produces text such as TestStatus{processId='p1', status=...}, with the id quoted; string
        // concatenation prints a null field as the word null.
        return "TestStatus{" +
                "processId='" + processId + '\'' +
                ", status=" + status +
                '}';
    }
}
