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
	private static Process process;

	private ContentServiceStandIn() {
	}

	public static synchronized void ensureRunning() throws Exception {
		if (listening()) {
			return;
		}
		File folder = new File("stubs/content-service");
		process = new ProcessBuilder("java", new File(folder, "ContentService.java").getPath(), String.valueOf(PORT), new File(folder, "content").getPath())
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		for (int i = 0; i < 300 && !listening(); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("content service stand-in exited with " + process.exitValue());
			}
			Thread.sleep(100);
		}
		if (!listening()) {
			throw new IllegalStateException("content service stand-in did not start on port " + PORT);
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
