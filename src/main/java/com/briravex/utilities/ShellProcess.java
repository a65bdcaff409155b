package com.briravex.utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs shell commands, each one as "sh -c command", waiting for it to end.
 */
public class ShellProcess {
	public enum RootMode { ROOT_NOT_NEEDED }

	private ShellProcessExecutor iExecutor = null;

	public ShellProcess(Context pContext, RootMode pRootMode) {}

	public boolean connect() {
		iExecutor = new ShellProcessExecutor();
		return true;
	}

	/**
	 * Null when not connected.
	 */
	public ShellProcessExecutor getShellProcessExecutor() { return iExecutor; }

	public void disconnect() { iExecutor = null; }

	public static class ShellProcessExecutor {
		private String iStandardOutput = null, iErrorOutput = null;

		/**
		 * True when the command ran and exited with 0. Its outputs are kept, trimmed, until the
		 * next command.
		 */
		public boolean execute(String pCommand) {
			iStandardOutput = iErrorOutput = null;
			try {
				Process process = new ProcessBuilder("sh", "-c", pCommand).start();
				process.getOutputStream().close();
				iStandardOutput = read(process.getInputStream());
				iErrorOutput = read(process.getErrorStream());
				return (process.waitFor() == 0);
			} catch (Exception e) {
				LogUtilities.show(ShellProcessExecutor.class, e);
				return false;
			}
		}

		/**
		 * Null when the command wrote nothing but blanks there.
		 */
		public String getStandardOutput() { return iStandardOutput; }

		/**
		 * Null when the command wrote nothing but blanks there.
		 */
		public String getErrorOutput() { return iErrorOutput; }

		private static String read(InputStream pStream) throws IOException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = pStream.read(buffer)) != -1;) output.write(buffer, 0, count);
			pStream.close();
			String text = output.toString().trim();
			return text.isEmpty() ? null : text;
		}
	}
}
