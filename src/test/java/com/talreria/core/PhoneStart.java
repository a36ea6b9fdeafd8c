package com.talreria.core;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the app launched at its launcher activity, printing the home list it opens. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {
	@Test
	public void showsTheHomeList() throws Exception {
		String screen = PhoneHost.describe(PhoneHost.startHome());
		// Printed so the test log shows the whole screen; the assertion also carries it as its
		// failure message.
		System.out.println(screen);
		assertTrue(screen, screen.contains("Welcome"));
	}
}
