// Stand-in for the "Total Blast" game screen: the game itself is not part of these files, so this
// screen (layout game_screen) only says that the game is not available here.
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the game_screen layout and nothing else; the activity keeps no state of its own.
 */
public class TotalBlastActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_screen);
	}
}
