/*
 * A plain value holder for a requested operating time, a failure flag and a reservation period.
 * Only the three-argument constructor sets values; the no-argument one leaves zero and false, and
 * there are no setters.
 */
package com.fenlerel.connect.common.testbeans;

public class TestRequest {
    private long operatingTime;
    private boolean fail;
    private long reservationPeriod;

    public TestRequest() {
    }

    public TestRequest(long operatingTime, boolean fail, long reservationPeriod) {
        this.operatingTime = operatingTime;
        this.fail = fail;
        this.reservationPeriod = reservationPeriod;
    }

    public long getOperatingTime() {
        return operatingTime;
    }

    public long getReservationPeriod() {
        return reservationPeriod;
    }

    public boolean isFail() {
        return fail;
    }

}
