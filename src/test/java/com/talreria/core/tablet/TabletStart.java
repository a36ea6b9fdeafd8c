package com.talreria.core.tablet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: the tablet main screen launched on a large screen, printing what it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class TabletStart {
	@Test
	public void showsTheMainScreen() throws Exception {
		String screen = TabletHost.describe(TabletHost.start().get());
		System.out.println(screen);
		// Passing the whole description as the assertion message makes a failed run report
		// everything the screen showed.
		assertTrue(screen, screen.contains("Welcome"));
	}
}
