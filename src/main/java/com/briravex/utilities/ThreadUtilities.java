package com.briravex.utilities;

public class ThreadUtilities {
	/**
	 * An interruption ends the sleep early.
	 */
	public static void sleep(long pMilliseconds) {
		try {
			Thread.sleep(pMilliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
