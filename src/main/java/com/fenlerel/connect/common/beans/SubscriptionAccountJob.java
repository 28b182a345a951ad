/*
 * Records one job run by its Long id and its start and finish dates, set through the full
 * constructor or the setters.
 */
package com.fenlerel.connect.common.beans;

import java.util.Date;

public class SubscriptionAccountJob {

    /**
     * Unique identifier.
     */
    private Long id;
    /**
     * Date when the job started.
     */
    private Date started;
    /**
     * Date when the job finished.
     */
    private Date finished;

    /**
     * Leaves all three fields null, including the boxed id.
     */
    public SubscriptionAccountJob() {
    }

    /**
     * Takes finished as given; nothing checks that it falls after started.
     */
    public SubscriptionAccountJob(Long id, Date started, Date finished) {
        this.id = id;
        this.started = started;
        this.finished = finished;
    }

    public Date getFinished() {
        return finished;
    }

    public Long getId() {
        return id;
    }

    public Date getStarted() {
        return started;
    }

    public void setFinished(Date finished) {
        this.finished = finished;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    /**
     * Prints null for any field not yet set.
     */
    @Override
    public String toString() {
        return "SubscriptionAccountJob{" +
                "id=" + id +
                ", started=" + started +
                ", finished=" + finished +
                '}';
    }
}
