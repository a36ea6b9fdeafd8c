/*
 * Starts the tablet main screen in portrait on an xlarge display, where the sub-group pane is
 * hidden and a button opens the list in a popup, then opens an entry from that popup. The
 * qualifiers are then switched to landscape and the controller delivers a configuration change;
 * afterwards the pane must show, the button must hide and the activity must keep running.
 */
package com.talreria.core.tablet;

import static com.talreria.core.tablet.TabletHost.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.talreria.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** In portrait the sub-group list moves from its pane into a popup opened from the content pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-port")
public class TabletPortraitTest {
	@Test
	public void subGroupsArePoppedUpInPortraitAndAPaneInLandscape() throws Exception {
		ActivityController<MainActivity> c = TabletHost.start();
		MainActivity a = c.get();
		View button = a.findViewById(R.id.showSubGroups);
		assertEquals(View.GONE, a.findViewById(R.id.sub_groups).getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());

		TabletHost.tap(button);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup holds its own list fragment, R.id.sub_groups_popup, not the hidden pane's.
		TabletHost.open(a, R.id.sub_groups_popup, "Opening hours");
		TabletHost.waitFor("the entry", () -> content(a).contains("Mon-Fri"));

		// The leading + changes only the orientation and keeps the xlarge qualifier.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// The views checked are looked up on the same activity object a after the change.
		assertEquals(View.VISIBLE, a.findViewById(R.id.sub_groups).getVisibility());
		assertEquals(View.GONE, button.getVisibility());
		assertFalse(a.isFinishing());
	}
}
