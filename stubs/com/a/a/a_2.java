/*
 * Stand-in for the root shell library (com.a.a), which cannot be had here. Root is a device
 * capability: this looks for Android's su only at /system/bin/su and /system/xbin/su, so on a
 * build machine it finds none and runs nothing. Commands are run for real: su is started
 * and the command lines are written to its stdin.
 *
 * Test-only: the system property "taskbar.su.path" names another su (a test's own script) to use
 * instead of Android's. No app code sets it.
 */
package com.a.a;

import com.a.a.b.b;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class a_2 {

	/** Test-only system property: path of the su a test provides. */
	public static final String SU_PATH_PROPERTY = "taskbar.su.path";

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su" };

	private final String mSu;

	private a_2(String su) {
		mSu = su;
	}

	/** The su to run, or null when there is none. */
	private static String findSu() {
		String test = System.getProperty(SU_PATH_PROPERTY);
		if (test != null) {
			return new File(test).exists() ? test : null;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	/** Root available: an su is present. */
	public static boolean b() {
		return findSu() != null;
	}

	/** Root access given: su is present and runs "id" with exit code 0. */
	public static boolean c() {
		try {
			return b(true).a(new b(0, new String[] { "id" })) == 0;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Opens a root shell; throws IOException when there is no su.
	 *
	 * @param root callers always ask for root (true); this stand-in opens only root shells
	 */
	public static a_2 b(boolean root) throws IOException {
		String su = findSu();
		if (su == null) {
			throw new IOException("su not found");
		}
		return new a_2(su);
	}

	/** Starts su, writes the command's lines to its stdin, waits for it and returns its exit code. */
	public int a(b cmd) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(mSu).redirectErrorStream(true).start();
		Writer in = new OutputStreamWriter(process.getOutputStream());
		for (String line : cmd.commands) {
			in.write(line + "\n");
		}
		in.close();
		// su's output is read to the end so it never blocks on a full pipe.
		InputStream out = process.getInputStream();
		byte[] buf = new byte[1024];
		while (out.read(buf) != -1) {
		}
		return process.waitFor();
	}

	/** Reboots the device through su. */
	public static void d() throws IOException, InterruptedException {
		b(true).a(new b(0, new String[] { "reboot" }));
	}
}
