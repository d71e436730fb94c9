/*
 * Checks that a crash on another thread lands in rrTxt/log/crash.txt on external storage, with the
 * exception's type field and its stack trace line.
 */
package com.valrorio.rrtxt;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** An uncaught exception in the app is written to rrTxt/log/crash.txt by the app's handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

	@Test
	public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
		// The external storage is mounted so the crash log has a place to be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("chapter index out of range");
		});
		worker.start();
		// The handler runs on the dying worker thread, so joining it waits until the log is
		// written.
		worker.join();
		File log = new File(Environment.getExternalStorageDirectory(), "rrTxt/log/crash.txt");
		String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(report, report.contains("\"type\":\"java.lang.IllegalStateException\""));
		assertTrue(report, report.contains("java.lang.IllegalStateException: chapter index out of range"));
	}
}
