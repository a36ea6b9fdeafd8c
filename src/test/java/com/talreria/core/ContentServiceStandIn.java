/*
 * Starts helper server processes for tests and waits until they accept connections on their fixed
 * local ports. Each ensure method returns at once when something already listens; otherwise it
 * launches java on a source file under stubs, registers a shutdown hook that destroys the process,
 * and polls the port every 100 ms for up to 300 tries, about 30 seconds. Both methods are
 * synchronized, so two tests can not launch the same process at the same time.
 */
package com.talreria.core;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Test support: makes sure the content service stand-in (stubs/content-service) listens on the port
 * that R.string.service_url names, starting it for this test run when nothing listens there yet.
 */
public final class ContentServiceStandIn {
	public static final int PORT = 8765;
	public static final int DIRECTIONS_PORT = 8766;
	private static Process process;
	private static Process directions;

	private ContentServiceStandIn() {
	}

	/**
	 * If the process ends before the port opens, its exit value is reported at once instead of
	 * waiting out every try; a port still closed after the loop is an error.
	 */
	public static synchronized void ensureRunning() throws Exception {
		if (listening(PORT)) {
			return;
		}
		File folder = new File("stubs/content-service");
		// The port and the content folder go to the server as arguments; inheritIO sends its
		// output to the test's console.
		process = new ProcessBuilder("java", new File(folder, "ContentService.java").getPath(), String.valueOf(PORT), new File(folder, "content").getPath())
				.inheritIO().start();
		// The hook reads the static field when the JVM exits, so it destroys whatever process is
		// stored there then.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		for (int i = 0; i < 300 && !listening(PORT); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("content service stand-in exited with " + process.exitValue());
			}
			Thread.sleep(100);
		}
		if (!listening(PORT)) {
			throw new IllegalStateException("content service stand-in did not start on port " + PORT);
		}
	}

	/** Likewise for the directions service stand-in (stubs/directions-service) the route lookup asks. */
	public static synchronized void ensureDirectionsRunning() throws Exception {
		if (listening(DIRECTIONS_PORT)) {
			return;
		}
		directions = new ProcessBuilder("java", "stubs/directions-service/DirectionsService.java", String.valueOf(DIRECTIONS_PORT))
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> directions.destroy()));
		for (int i = 0; i < 300 && !listening(DIRECTIONS_PORT); i++) {
			if (!directions.isAlive()) {
				throw new IllegalStateException("directions stand-in exited with " + directions.exitValue());
			}
			Thread.sleep(100);
		}
		if (!listening(DIRECTIONS_PORT)) {
			throw new IllegalStateException("directions stand-in did not start on port " + DIRECTIONS_PORT);
		}
	}

	/**
	 * A port counts as open when a TCP connection to it succeeds; try-with-resources closes that
	 * socket straight away.
	 */
	private static boolean listening(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
