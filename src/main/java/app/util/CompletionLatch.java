package app.util;

import java.util.concurrent.CountDownLatch;

/**
 * One-shot latch: begin() blocks the calling thread until finish() has been called.
 */
public class CompletionLatch {
    private final CountDownLatch latch = new CountDownLatch(1);

    public void begin() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void finish() {
        latch.countDown();
    }
}
