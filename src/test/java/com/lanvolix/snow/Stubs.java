package com.lanvolix.snow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: brings up the data stand-in of stubs/server once per JVM, serving a copy of
 * stubs/data that a test may change, and lets the app's background work (Android Query,
 * AsyncTask, threads) call back on the main looper.
 */
public final class Stubs {

	private static final Path DATA = new File("target/stubs-data").getAbsoluteFile().toPath();

	public static void up() throws Exception {
		// The property marks the copy as done, so data is copied once per JVM and changes made by
		// tests persist across tests.
		if (System.getProperty("stubs.copy") == null) {
			Path from = new File(System.getProperty("stubs.data")).toPath();
			try (Stream<Path> files = Files.walk(from)) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// walk yields each directory before its contents, so the directory exists
					// before files are copied into it.
					Path to = DATA.resolve(from.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(to);
					} else {
						Files.copy(file, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			System.setProperty("stubs.copy", DATA.toString());
		}
		// DataServer is in the default package, out of reach of an import.
		Class.forName("DataServer").getMethod("ensureStarted", File.class, File.class, char[].class).invoke(null,
				DATA.toFile(), new File(System.getProperty("stubs.data"), "../certs/keystore.p12"), "changeit".toCharArray());
	}

	/**
	 * Serves body (or nothing, when null) at url from now on, empties Android Query's file cache,
	 * and returns what was served there before, for the test to put back.
	 */
	public static String serve(String url, String body) throws IOException {
		Path file = DATA.resolve(url.replaceFirst("^https://", ""));
		String old = Files.exists(file) ? Files.readString(file) : null;
		if (body == null) {
			Files.deleteIfExists(file);
		} else {
			Files.createDirectories(file.getParent());
			Files.writeString(file, body);
		}
		// The file cache is emptied so Android Query cannot return the earlier body.
		AQUtility.cleanCache(AQUtility.getCacheDir(RuntimeEnvironment.getApplication()), 0, 0);
		return old;
	}

	/**
	 * Holds Android Query's requests back, as a slow network would, until the latch it returns goes
	 * to releaseFeeds: its one network thread waits on the latch first.
	 */
	public static CountDownLatch holdFeeds() {
		CountDownLatch gate = new CountDownLatch(1);
		// With one network thread, the task queued next blocks every later request behind it.
		AjaxCallback.setNetworkLimit(1);
		AjaxCallback.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return gate;
	}

	/** Lets the held requests go, returns once their callbacks wait on the main looper, and puts back the usual four threads. */
	public static void releaseFeeds(CountDownLatch gate) throws InterruptedException {
		gate.countDown();
		CountDownLatch done = new CountDownLatch(1);
		// Queued behind the held requests on the single thread, so it runs only once they have
		// finished.
		AjaxCallback.execute(done::countDown);
		done.await();
		AjaxCallback.setNetworkLimit(4);
	}

	/** Idles the main looper until done holds, for ten seconds at most; returns whether it did. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
