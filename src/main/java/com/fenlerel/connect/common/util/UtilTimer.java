/*
 * Measures wall-clock milliseconds between calls, keeping a separate lazily created Timer for each
 * thread so threads never disturb each other's readings; elapsed() returns the time since the
 * previous reading and resets it.
 */
package com.fenlerel.connect.common.util;

public class UtilTimer {
	
	private static final ThreadLocal<Timer> timer = new ThreadLocal<>();
	
	private static void ensureTimer() {
		
		if (timer.get() == null) {
			
			timer.set(new Timer());
		}
	}
	
	public synchronized static long elapsed() {
		
		ensureTimer();
		return timer.get().elapsed();
	}
	
	private synchronized static void ping() {
		
		ping("");
	}
	
	private synchronized static void ping(String description) {
		
		ensureTimer();
		timer.get().ping(description);
	}
	
	private static class Timer {
		
		/**
		 * Set at creation, so a thread's first elapsed() returns roughly 0.
		 */
		private long lastPing = System.currentTimeMillis();
		
		public long elapsed() {
			
			long now = System.currentTimeMillis();
			
			long elapsed = now - lastPing;
			
			lastPing = now;
			return elapsed;
		}
		
		public void ping(String description) {
			
			long now = System.currentTimeMillis();
			
			UtilLogger.log("ping:", now - lastPing, description);
			lastPing = now;
		}
	}
}
