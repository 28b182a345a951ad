/*
 * Interrupts the thread stored in workerThread, reading it under lock, then waits outside the lock
 * for it to end. A null thread makes this a no-op. If the wait is interrupted, the caller's
 * interrupt flag is restored.
 */
package util.files;

import app.resource.ReleasableResource;

/**
 * Interrupts a thread if it is currently running
 */

public abstract class ThreadStopper implements ReleasableResource {

    static Thread workerThread;
    static Object lock = new Object();

    public static void stopWorkerThread() {

        Thread wt = null;
        synchronized (lock) {
            wt = workerThread;
            if (wt != null) {
                wt.interrupt();
            }
        }

        // wait for stopping the thread
        if (wt != null) {
            try {
                wt.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }
}
