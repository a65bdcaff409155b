/*
 * Static logger that writes to Logcat under one shared tag and can also append each line to a
 * file. initialize sets the level and the file, and both show methods read them as shared state.
 * Until initialize runs, only throwables are logged and nothing goes to a file. Each file line
 * starts with the current time from DateTimeUtilities.getNowString, then the short class name of
 * the source.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtilities {
	private static final String LOG_FILE_NAME = "debug.log";
	private static final int ERROR_LEVEL = 1;
	private static final int DEBUG_LEVEL = 2;

	private static String iTag = "LogUtilities";
	/**
	 * Errors only by default, so debug messages are dropped until initialize raises the level.
	 */
	private static int iLevel = ERROR_LEVEL;
	private static File iLogFile = null;

	public static void setTag(String pTag) { iTag = pTag; }

	/**
	 * Messages show at levels of 2 and up, errors at 1 and up. With pToFile they are also
	 * appended to getLogFile.
	 */
	public static synchronized void initialize(Context pContext, int pLevel, boolean pToFile) {
		iLevel = pLevel;
		// Null turns file output off, which is also what isLoggingToFile reports.
		iLogFile = pToFile ? getLogFile(pContext) : null;
	}

	public static boolean isLoggingToFile() { return (iLogFile != null); }

	/**
	 * In the app's external files folder, or its internal one when there is no external storage.
	 */
	public static File getLogFile(Context pContext) {
		File folder = pContext.getExternalFilesDir(null);
		return new File((folder != null) ? folder : pContext.getFilesDir(), LOG_FILE_NAME);
	}

	public static void show(Object pSource, String pMessage) {
		if (iLevel >= DEBUG_LEVEL) {
			Log.d(iTag, String.format("[%s] %s", getSourceName(pSource), pMessage));
			toFile(pSource, pMessage);
		}
	}

	public static void show(Object pSource, Throwable pThrowable) {
		if (iLevel >= ERROR_LEVEL) {
			Log.e(iTag, String.format("[%s] %s", getSourceName(pSource), pThrowable), pThrowable);
			toFile(pSource, Log.getStackTraceString(pThrowable));
		}
	}

	private static String getSourceName(Object pSource) {
		// A Class passed as the source is named itself rather than as java.lang.Class. The package
		// is cut off, so com.x.Foo gives Foo.
		String name = ((pSource instanceof Class) ? (Class<?>) pSource : pSource.getClass()).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/**
	 * Shares the class lock with initialize, so the file can't change mid-write and lines from
	 * different threads don't interleave.
	 */
	private static synchronized void toFile(Object pSource, String pMessage) {
		if (iLogFile != null) {
			try {
				// Opened in append mode and closed after each line, so no handle stays open
				// between messages.
				FileWriter writer = new FileWriter(iLogFile, true);
				try {
					writer.write(String.format("%s [%s] %s\n", DateTimeUtilities.getNowString(), getSourceName(pSource), pMessage));
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				// A write failure goes only to Logcat, so logging never throws to the caller.
				Log.e(iTag, "Can't write to the log file", e);
			}
		}
	}
}
